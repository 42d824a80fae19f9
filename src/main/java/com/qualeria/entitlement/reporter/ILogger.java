/*
 * Contract for writing an organization's entitlement stream using the response of a presigned-URL
 * request.
 */
package com.qualeria.entitlement.reporter;

import com.qualeria.entitlement.reporter.exceptions.EntitlementReporterException;

import java.io.InputStream;

public interface ILogger {
	
	public void write(InputStream entitlement,  InputStream preSignUrlResponse, String orgId) throws EntitlementReporterException;

}
