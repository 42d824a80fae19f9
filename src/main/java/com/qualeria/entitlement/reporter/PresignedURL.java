/*
 * POSTs the customer key and org id as JSON to the license URL, with the API key in the x-api-key
 * header, and returns the response stream. A non-OK reply is retried once; if the second reply is
 * still non-OK, InvalidLicenseException is thrown carrying the response body, while transport
 * errors become EntitlementReporterException.
 */
package com.qualeria.entitlement.reporter;

import com.google.gson.JsonObject;
import com.qualeria.entitlement.reporter.exceptions.EntitlementReporterException;
import com.qualeria.entitlement.reporter.exceptions.InvalidLicenseException;
import com.qualeria.readers.remote.IResponse;
import com.qualeria.readers.remote.ResponseStatus;
import com.qualeria.readers.remote.RetryStrategy;
import com.qualeria.readers.remote.http.HttpCaller;
import com.qualeria.readers.remote.http.HttpRequest;
import com.qualeria.readers.remote.http.HttpRequestType;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class PresignedURL extends BaseURL {

	@Override
	public InputStream call(String orgId, String apiKey, String customerKey , String licenseUrl)
			throws EntitlementReporterException, InvalidLicenseException {

		JsonObject obj = new JsonObject();
		obj.addProperty("customerKey", customerKey);
		obj.addProperty("msOrgId", orgId);

		byte[] sendData = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// reached in practice.
			sendData = obj.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-api-key", apiKey);

		HttpRequest request = new HttpRequest(HttpRequestType.POST, licenseUrl, null, headers, sendData,
				new RetryStrategy());

		HttpCaller caller = getHttpCaller();
		IResponse response;
		try {
			response = caller.call(request);
			if (response.getStatus() != ResponseStatus.OK) {
				response = caller.call(request);
			}
		} catch (Exception e) {
			throw new EntitlementReporterException(orgId + ". Error: " + e.getMessage(), e);
		}

		if (response.getStatus() != ResponseStatus.OK) {
			// Reading the error body may fail; the detail then stays Unknown.
			String errorDetail = "Unknown";
			try {
				errorDetail = response.getData().toString();
			} catch (Exception e) {

			}
			throw new InvalidLicenseException(orgId + ". Error: " + errorDetail, null);
		} else {
			return response.getResponseStream();
		}

	}

	/**
	 * Overridable factory for an HttpCaller built without auth.
	 */
	protected HttpCaller getHttpCaller() {
		return new HttpCaller();
	}
}
