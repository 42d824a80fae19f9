/*
 * Contract for requesting, with an API key and customer key, a license-service response for an
 * organization, returned as a stream.
 */
package com.qualeria.entitlement.reporter;

import com.qualeria.entitlement.reporter.exceptions.EntitlementReporterException;
import com.qualeria.entitlement.reporter.exceptions.InvalidLicenseException;

import java.io.InputStream;

public interface IUrl {
	
	public InputStream call(String orgId, String apiKey, String customerKey, String licenseURL) throws EntitlementReporterException, InvalidLicenseException;

}
