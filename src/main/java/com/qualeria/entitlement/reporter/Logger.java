/*
 * Uploads the entitlement stream as a multipart form to a presigned location. write parses the
 * presigned-URL reply, maps its data object onto Data, copies each signed field into a form field,
 * appends the entitlement as the file part and finishes against the url taken from that same data.
 */
package com.qualeria.entitlement.reporter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeria.entitlement.reporter.exceptions.EntitlementReporterException;

import java.io.InputStream;
import java.io.InputStreamReader;

public class Logger extends BaseLogger {

	@Override
	public void write(InputStream entitlement, InputStream preSignUrlResponse, String orgId) throws EntitlementReporterException {
		try {
			JsonObject data = getTransformedResponse(preSignUrlResponse);
			Gson gson = new GsonBuilder().create();
			Data fields = gson.fromJson(data, Data.class);
			MultipartUtility multipart = getMultipart();
			// Form fields are added before the file part, and finish is called last with the
			// target url.
			multipart.addFormField("key", fields.getFields().getKey());
			multipart.addFormField("X-Amz-Algorithm", fields.getFields().getAlgorithm());
			multipart.addFormField("X-Amz-Credential", fields.getFields().getCredential());
			multipart.addFormField("X-Amz-Date", fields.getFields().getDate());
			multipart.addFormField("X-Amz-Security-Token", fields.getFields().getToken());
			multipart.addFormField("Policy", fields.getFields().getPolicy());
			multipart.addFormField("X-Amz-Signature", fields.getFields().getSignature());
	
			multipart.addFilePart("file", entitlement);
			multipart.finish(fields.getUrl());
		} catch (Exception e) {
			// Any failure, including parse, mapping or upload errors, is rethrown with the org id
			// prefixed to the message.
			throw new EntitlementReporterException(orgId + " " + e.getMessage(), e);
		}

	}

	/**
	 * Expects a body shaped {"presignedUrlData": {"data": {...}}} and returns the inner data
	 * object.
	 */
	protected JsonObject getTransformedResponse(InputStream body) {
		InputStreamReader streamReader = new InputStreamReader(body);
		JsonObject jsonObj = (JsonObject) JsonParser.parseReader(streamReader);
		JsonElement presignedUrlData = jsonObj.getAsJsonObject("presignedUrlData").get("data");
		return (JsonObject) presignedUrlData;
	}

	/**
	 * Overridable factory for the multipart builder.
	 */
	protected MultipartUtility getMultipart() {
		return new MultipartUtility();
	}
}
