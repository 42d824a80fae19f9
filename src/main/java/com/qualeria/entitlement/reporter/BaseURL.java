/*
 * No-op IUrl whose call returns null without contacting anything; PresignedURL overrides it to
 * POST the customer key and org id to the license URL.
 */
package com.qualeria.entitlement.reporter;

import com.qualeria.entitlement.reporter.exceptions.EntitlementReporterException;
import com.qualeria.entitlement.reporter.exceptions.InvalidLicenseException;

import java.io.InputStream;

public class BaseURL implements IUrl {

	@Override
	public InputStream call(String orgId, String apiKey, String customerKey, String licenseUrl)
			throws EntitlementReporterException, InvalidLicenseException {
		// default implementation does nothing
		return null;
	}

}
