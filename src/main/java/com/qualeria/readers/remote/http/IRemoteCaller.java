/*
 * Declares one call that sends a request and returns its response.
 */
package com.qualeria.readers.remote.http;

import com.qualeria.readers.remote.IRequest;
import com.qualeria.readers.remote.IResponse;

public interface IRemoteCaller {
	public IResponse call(IRequest request) throws Exception;
}
