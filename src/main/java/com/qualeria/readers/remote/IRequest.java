package com.qualeria.readers.remote;

/**
 * IRequest describes an interface of the requests that may be passed to
 * a remote caller.
 */
public interface IRequest
{
}
