package com.qualeria.entitlement.reporter.exceptions;

/**
 * Thrown when an error during the reporting of the entitlement occurs.
 */
public class EntitlementReporterException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message always names the orgId, and the cause is kept as the underlying exception.
	 */
	public EntitlementReporterException(String orgId, Throwable t) {
		// create the base message with the reason and call base class constructor
		super("Can't report entitlement for orgId " + orgId, t);
	}

}
