package com.qualeria.entitlement.reporter.exceptions;

/**
 * Thrown when the license of the customer is invalid.
 */
public class InvalidLicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The orgId goes into the message as given, so a null orgId prints as "null".
	 */
	public InvalidLicenseException(String orgId, Throwable t) {
		// create the base message with the reason and call base class constructor
		super("Invalid license for customer with orgId " + orgId, t);
	}
}
