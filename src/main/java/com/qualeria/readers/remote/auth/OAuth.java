package com.qualeria.readers.remote.auth;

import com.qualeria.readers.remote.RetryStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Bearer auth whose token comes from the OAuth client credentials grant.
 */
public class OAuth extends BearerAuth {

	public OAuth(String url, String clientId, String clientSecret, RetryStrategy retryStrategy) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("client_id", clientId);
		data.put("client_secret", clientSecret);
		data.put("grant_type", "client_credentials");
		init(url, data, retryStrategy);
	}
}
