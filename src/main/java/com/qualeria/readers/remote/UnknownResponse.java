/*
 * Response of unrecognised content type, built only from a stream whose text is read lazily, as in
 * TextPlainResponse.
 */
package com.qualeria.readers.remote;

import java.io.IOException;
import java.io.InputStream;

public class UnknownResponse extends BaseResponse
{
    String data = null;

    public UnknownResponse(InputStream responseStream, ResponseStatus status)
    {
        this(responseStream, status, -1);
    }

    public UnknownResponse(InputStream responseStream, ResponseStatus status, int statusCode)
    {
        super(status, statusCode);
        this.responseStream = responseStream;
    }

    @Override
    public Object getData() throws IOException {
        if(this.data == null && this.responseStream != null)
        {
            try
            {
                data = readStreamAsString(this.responseStream);
            }
            catch (IOException ex)
            {
                // A read failure yields an empty string, which is kept so the stream is not tried
                // again.
                data = "";
            }
        }
        return this.data;
    }

    /**
     * Returns the marker word unknown rather than a MIME type.
     */
    public static String getContentType(){
        return "unknown";
    }
}
