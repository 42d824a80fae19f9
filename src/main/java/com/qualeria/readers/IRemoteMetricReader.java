/*
 * Exposes the shared context and runs a read that may time out.
 */
package com.qualeria.readers;

public interface IRemoteMetricReader {

    public IRemoteMetricReaderContext getContext();

    public void execute() throws EndpointReaderTimeoutException;

}
