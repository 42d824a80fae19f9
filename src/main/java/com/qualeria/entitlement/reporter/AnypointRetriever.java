/*
 * Fetches a resource from an Anypoint URL for one organization and returns its response stream.
 * The URL is used as a format string filled with the org id; a NOT_CONNECTED reply triggers one
 * connect through the given auth and a single retry. Transport errors and non-OK results become
 * EntitlementReporterException, the latter with the response body as detail.
 */
package com.qualeria.entitlement.reporter;

import com.qualeria.entitlement.reporter.exceptions.EntitlementReporterException;
import com.qualeria.readers.remote.IResponse;
import com.qualeria.readers.remote.ResponseStatus;
import com.qualeria.readers.remote.RetryStrategy;
import com.qualeria.readers.remote.auth.IAuth;
import com.qualeria.readers.remote.http.HttpCaller;
import com.qualeria.readers.remote.http.HttpRequest;
import com.qualeria.readers.remote.http.HttpRequestType;

import java.io.InputStream;

public class AnypointRetriever extends BaseRetriever {

	@Override
    public InputStream call(IAuth auth, String orgId, String mulesoftUrl) throws EntitlementReporterException{
        HttpRequest request = new HttpRequest(HttpRequestType.GET, String.format(mulesoftUrl,orgId), null, null, null, new RetryStrategy());
        HttpCaller caller = getHttpCaller(auth);
        IResponse response;
        try {
			response = caller.call(request);
			if (response.getStatus() == ResponseStatus.NOT_CONNECTED) {
				auth.connect(caller);
				response = caller.call(request);
			}
		} catch (Exception e) {
			throw new EntitlementReporterException("Cannot connect " + e.getMessage() , e);
		}
        
        
        if (response.getStatus() != ResponseStatus.OK) {
        	// Reading the error body may itself fail; the detail then stays Unknown.
        	String errorDetail = "Unknown";
        	try {
        		errorDetail = response.getData().toString();
        	} catch (Exception e) {
        		
        	}
        	throw new EntitlementReporterException("Error: " + errorDetail ,null);
        } else {
        	return response.getResponseStream();
        }
        
        
    }
	
	
	
	/**
	 * Overridable factory for the HttpCaller built with the given auth.
	 */
	protected HttpCaller getHttpCaller( IAuth auth ) {
		return new HttpCaller(auth);
	}
}
