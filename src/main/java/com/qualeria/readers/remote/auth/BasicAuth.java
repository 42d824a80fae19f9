package com.qualeria.readers.remote.auth;

import com.qualeria.readers.remote.RetryStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Bearer auth whose token comes from signing in with username and password.
 */
public class BasicAuth extends BearerAuth {

	public BasicAuth(String url, String username, String password, RetryStrategy retryStrategy) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("username", username);
		data.put("password", password);
		init(url, data, retryStrategy);
	}
}
