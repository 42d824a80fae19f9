package com.qualeria.readers.remote;

import java.io.IOException;
import java.io.InputStream;

/**
 * IResponse describes an interface of the responses coming from a
 * remote caller.
 */
public interface IResponse
{
    /**
     * Shown implementations read the stream on the first call and return the stored result
     * afterwards.
     */
    Object getData() throws IOException;

    InputStream getResponseStream();

    ResponseStatus getStatus();

    int getStatusCode();
}
