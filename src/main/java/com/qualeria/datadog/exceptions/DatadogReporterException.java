/*
 * Checked exception wrapping a failure to fetch or report vCores data for one organization.
 */
package com.qualeria.datadog.exceptions;

public class DatadogReporterException extends Exception  {

	private static final long serialVersionUID = 1L;

	public DatadogReporterException(String orgId, Throwable e) {
		super("Can't report vCores information for orgId " + orgId, e);
	}

}
