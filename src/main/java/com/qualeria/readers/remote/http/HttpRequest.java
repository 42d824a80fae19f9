package com.qualeria.readers.remote.http;

import com.qualeria.readers.remote.IRequest;
import com.qualeria.readers.remote.IRetryStrategy;

import java.util.Map;

/**
 * One HTTP request for HttpCaller. The maps are held as given, so a caller that writes into
 * getQueryParams() changes the next call of the same request.
 */
public class HttpRequest implements IRequest {

	private HttpRequestType requestType;
	private String url;
	private Map<String, String> queryParams;
	private Map<String, String> headers;
	private byte[] data;
	private IRetryStrategy retryStrategy;

	public HttpRequest(HttpRequestType requestType, String url, Map<String, String> queryParams,
			Map<String, String> headers, byte[] data, IRetryStrategy retryStrategy) {
		this.requestType = requestType;
		this.url = url;
		this.queryParams = queryParams;
		this.headers = headers;
		this.data = data;
		this.retryStrategy = retryStrategy;
	}

	public HttpRequestType getRequestType() {
		return requestType;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getQueryParams() {
		return queryParams;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public byte[] getData() {
		return data;
	}

	public IRetryStrategy getRetryStrategy() {
		return retryStrategy;
	}
}
