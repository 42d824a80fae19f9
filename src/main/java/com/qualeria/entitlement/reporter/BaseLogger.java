/*
 * No-op ILogger that accepts the entitlement and presigned-URL response streams and does nothing
 * with them; Logger extends it with the upload.
 */
package com.qualeria.entitlement.reporter;

import com.qualeria.entitlement.reporter.exceptions.EntitlementReporterException;

import java.io.InputStream;

public class BaseLogger implements ILogger {

	@Override
	public void write(InputStream entitlement, InputStream preSignUrlResponse, String orgId) throws EntitlementReporterException {
		// default implementation does nothing
	}

}
