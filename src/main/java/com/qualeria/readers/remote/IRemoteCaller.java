package com.qualeria.readers.remote;

/**
 * IRemoteCaller describes an interface of a remote caller whose task is to
 * call remote data sources.
 */
public interface IRemoteCaller
{
    /**
     * Calls the remote data source specified by the request passed as
     * argument.
     */
    IResponse call(IRequest request) throws Exception;
}
