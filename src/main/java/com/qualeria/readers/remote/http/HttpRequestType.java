package com.qualeria.readers.remote.http;

/**
 * Enum of request type.
 */
public enum HttpRequestType {
	/**
	 * Names are passed directly to setRequestMethod, so they must match HTTP method names.
	 */
	POST ,
	GET
}
