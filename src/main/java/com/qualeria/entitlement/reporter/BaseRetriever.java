/*
 * No-op IRetriever whose call returns null; AnypointRetriever overrides it with an authenticated
 * GET that returns the response stream.
 */
package com.qualeria.entitlement.reporter;

import com.qualeria.entitlement.reporter.exceptions.EntitlementReporterException;
import com.qualeria.readers.remote.auth.IAuth;

import java.io.InputStream;

public class BaseRetriever implements IRetriever {

	@Override
	public InputStream call(IAuth auth, String orgId, String entitlementUrl) throws EntitlementReporterException {
		// default implementation does nothing
		return null;		
	}


}
