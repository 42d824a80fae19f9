package com.qualeria.readers.remote.auth;

import com.qualeria.readers.remote.IRemoteCaller;
import com.qualeria.readers.remote.IRequest;

/**
 * Authentication strategy used by HttpCaller. connect obtains credentials, and addAuthToRequest
 * applies them to each request before it is sent.
 */
public interface IAuth {


	/**
	 * connect with the remote caller.
	 * @param remoteCaller to connect with.
	 * @throws AuthConnectionError error during the connection.
	 */
	void connect(IRemoteCaller remoteCaller) throws AuthConnectionError;
	
	/**
	 * add auth data to http request.
	 * @param remoteCaller remote caller.
	 * @param request request to add auth.
	 * @throws Exception if there is an error going to the API.
	 */
	void addAuthToRequest(IRemoteCaller remoteCaller, IRequest request) throws Exception;

	/**
	 * check if is connected.
	 * 
	 * @return true if is connected, false otherwise.
	 */
	boolean connected();
	
	
	
	
}
