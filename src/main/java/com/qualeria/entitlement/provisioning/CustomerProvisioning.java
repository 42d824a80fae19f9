/*
 * Checks whether the config already carries a customer key and can request one from a provisioning
 * service. provisionCustomer decrypts the customer API key with the configured decrypt key, POSTs
 * the org id as JSON with that key in the x-api-key header, and returns customer_key from a
 * successful reply. Failures at each step become CustomerProvisioningException, with HTTP 400
 * mapped to CustomerAlreadyProvisionedException.
 */
package com.qualeria.entitlement.provisioning;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.qualeria.cryptography.Symmetric;
import com.qualeria.entitlement.provisioning.exceptions.CustomerAlreadyProvisionedException;
import com.qualeria.entitlement.provisioning.exceptions.CustomerProvisioningException;
import com.qualeria.readers.IRemoteMetricReaderContext;
import com.qualeria.readers.remote.JsonResponse;
import com.qualeria.readers.remote.ResponseStatus;
import com.qualeria.readers.remote.RetryStrategy;
import com.qualeria.readers.remote.http.HttpCaller;
import com.qualeria.readers.remote.http.HttpRequest;
import com.qualeria.readers.remote.http.HttpRequestType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CustomerProvisioning extends BaseProvisioning {

	/**
	 * Returns true only when customer_key is present, not JSON null and not an empty string; for
	 * example "customer_key": "" gives false.
	 */
	@Override
	public boolean checkCustomerKeyConfigured(IRemoteMetricReaderContext context) {
		JsonObject config = context.getConfig();
		if (config.has("customer_key")) {
			JsonElement customerKey = config.get("customer_key");
			return !customerKey.isJsonNull() && !customerKey.getAsString().isEmpty();
		} else {
			return false;
		}

	}

	/**
	 * Overridable factory for the HttpCaller, built without auth, used by provisionCustomer.
	 */
	protected HttpCaller getHttpCaller() {
		return new HttpCaller();
	}

	@Override
	public String provisionCustomer(IRemoteMetricReaderContext context) throws CustomerProvisioningException {

		HttpCaller httpCaller = getHttpCaller();

		Properties props = context.getProperties();
		String orgId = context.getConfig().get("org_id").getAsString();
		String apiKey;
		try {
			apiKey = Symmetric.decryptAES(props.getProperty("customerApiKey"),
					props.getProperty("decryptKey").toCharArray());
		} catch (Exception ex) {
			throw new CustomerProvisioningException(orgId, "Failed decrypting the API KEY: " + ex.getMessage(), ex);
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-api-key", apiKey);

		JsonObject data = new JsonObject();
		// The request body is {"msOrgId": <org id>}.
		data.addProperty("msOrgId", orgId);

		String url = props.getProperty("provisioningUrl");

		HttpRequest httpRequest = new HttpRequest(HttpRequestType.POST, url, null, headers,
				data.toString().getBytes(), new RetryStrategy());

		JsonResponse provisioningResponse;
		try {
			provisioningResponse = (JsonResponse) httpCaller.call(httpRequest);
		} catch (Exception ex) {
			throw new CustomerProvisioningException(orgId,
					"Failed accessing the provisioning service: " + ex.getMessage(), ex);
		}

		JsonObject responseData;
		// If the body can't be read, a fallback object {"response":"unknown"} is used so the error
		// message below still has content.
		try {
			responseData = (JsonObject) provisioningResponse.getData();
		} catch (IOException e) {
			responseData = new JsonObject();
			responseData.addProperty("response", "unknown");
		}

		// The body is read before the status check so an error message can include it; status code
		// 400 is reported as already provisioned, any other non-OK status as unexpected.
		if (provisioningResponse.getStatus() != ResponseStatus.OK) {
			if (provisioningResponse.getStatusCode() == 400) {
				throw new CustomerAlreadyProvisionedException(orgId, null);
			} else {
				throw new CustomerProvisioningException(orgId,
						"Unexpected response from provisioning service: " + responseData.toString(), null);
			}
		} else {
			// On OK, the body's customer_key member is returned as a string.
			return responseData.get("customer_key").getAsString();
		}
	}

}
