/*
 * Plain-text response held either as a string or as a stream that is read into a string on the
 * first getData call and kept after that.
 */
package com.qualeria.readers.remote;

import java.io.IOException;
import java.io.InputStream;

public class TextPlainResponse extends BaseResponse
{
    private String data;

    public TextPlainResponse(String data, ResponseStatus status)
    {
        // Without a status code, -1 is stored.
        this(data, status, -1);
    }

    public TextPlainResponse(InputStream responseStream, ResponseStatus status)
    {
        this(responseStream, status, -1);
    }

    public TextPlainResponse(String data, ResponseStatus status, int statusCode)
    {
        super(status, statusCode);
        this.data = data;
        this.responseStream = null;
    }

    public TextPlainResponse(InputStream responseStream, ResponseStatus status, int statusCode)
    {
        super(status, statusCode);
        this.data = null;
        this.responseStream = responseStream;
    }

    @Override
    public Object getData() throws IOException {
        if(this.data == null && this.responseStream != null)
        {
            try
            {
                // Drains the stored stream through BaseResponse.readStreamAsString.
                this.data = readStreamAsString(this.responseStream);
            }
            catch (IOException ex)
            {
                // The read failure is swallowed, so the IOException never leaves getData, and
                // later calls return the empty string without rereading.
                data = "";
            }
        }
        return this.data;
    }

    public static String getContentType(){
        return "text/plain";
    }
}
