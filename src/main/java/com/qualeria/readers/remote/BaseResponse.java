/*
 * Shared state for responses: a status, a numeric status code and an optional raw stream that
 * subclasses set and read lazily. readStreamAsString drains the stream in 1024-character chunks
 * until read returns -1 and returns the chunks joined into one string.
 */
package com.qualeria.readers.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class BaseResponse implements IResponse
{
    private ResponseStatus status;
    private int statusCode;
    protected InputStream responseStream;

    public BaseResponse(ResponseStatus status, int statusCode)
    {
        this.status = status;
        this.statusCode = statusCode;
    }

    @Override
    public InputStream getResponseStream() {
        return this.responseStream;
    }

    @Override
    public ResponseStatus getStatus()
    {
        return this.status;
    }

    @Override
    public int getStatusCode(){
        return this.statusCode;
    }


    protected String readStreamAsString(InputStream inputStream) throws IOException
    {
        // Decodes with the platform default charset; the stream is read to its end and not closed
        // here, so it cannot supply the text a second time.
        InputStreamReader streamReader = new InputStreamReader(this.responseStream);
        char[] buffer = new char[1024];
        StringBuilder message = new StringBuilder();
        int result = -1;
        do
        {
            result = streamReader.read(buffer, 0, 1024);
            if(result != -1)
            {
                message.append(buffer, 0, result);
            }
        }while (result != -1);
        return message.toString();
    }
}
