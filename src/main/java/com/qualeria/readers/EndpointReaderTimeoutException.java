/*
 * Checked exception carrying only a caller-supplied message and no cause.
 */
package com.qualeria.readers;

public class EndpointReaderTimeoutException extends Exception {
	public EndpointReaderTimeoutException(String message) {
		super(message);
	}
}
