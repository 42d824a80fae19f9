package com.qualeria.readers.remote.auth;

import com.qualeria.readers.remote.IResponse;

/**
 * Checked exception raised when authentication fails. It carries a response, so callers can hand
 * that response back instead of a normal result.
 */
public class AuthConnectionError extends Exception {
	
	private static final long serialVersionUID = -5121218779060666990L;
	
	/**
	 * a response object.
	 */
	private IResponse response;

	
	/**
	 * constructor with response and message.
	 * @param response	response object
	 * @param message   error message
	 */
	public AuthConnectionError(IResponse response, String message) {
		super(message);
		setResponse(response);
	}

	
	/**
	 * get the response object.
	 * @return the response object.
	 */
	public IResponse getResponse() {
		return response;
	}

	/**
	 * set the response object.
	 * @param response the object to set.
	 */
	public void setResponse(IResponse response) {
		this.response = response;
	}
}
