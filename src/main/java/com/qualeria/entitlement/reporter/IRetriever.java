/*
 * Contract for fetching an organization's data from a URL with the given authentication, returned
 * as a stream.
 */
package com.qualeria.entitlement.reporter;

import com.qualeria.entitlement.reporter.exceptions.EntitlementReporterException;
import com.qualeria.readers.remote.auth.IAuth;

import java.io.InputStream;

public interface IRetriever {
	
	public InputStream call(IAuth auth, String orgId, String mulesoftUrl) throws EntitlementReporterException;

}
