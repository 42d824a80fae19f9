/*
 * Sends HTTP requests through HttpURLConnection, adding authentication first when an IAuth is set,
 * and wraps each reply in a response type chosen by content type. call appends a query string
 * built by concatenateParams, then makes up to the retry strategy's number of attempts. A 2xx
 * reply returns at once, while statuses mapping to ERROR are thrown and retried after a wait. The
 * last failure becomes a JSON error response. BearerAuth also uses concatenateParams to build its
 * form body.
 */
package com.qualeria.readers.remote.http;

import com.google.gson.JsonObject;
import com.qualeria.readers.remote.IRequest;
import com.qualeria.readers.remote.IResponse;
import com.qualeria.readers.remote.JsonResponse;
import com.qualeria.readers.remote.ResponseStatus;
import com.qualeria.readers.remote.TextPlainResponse;
import com.qualeria.readers.remote.UnknownResponse;
import com.qualeria.readers.remote.auth.AuthConnectionError;
import com.qualeria.readers.remote.auth.IAuth;
import com.qualeria.readers.remote.http.exceptions.HttpCallerException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpCaller extends BaseRemoteCaller {

	/**
	 * Lookup for non-2xx codes; any code not listed, such as 404, falls back to ERROR in call and
	 * is therefore retried.
	 */
	private static final Map<Integer, ResponseStatus> RESPONSES = new HashMap<Integer, ResponseStatus>();
	static {
		RESPONSES.put(401 , ResponseStatus.NOT_CONNECTED);
		RESPONSES.put(200 , ResponseStatus.OK);
		RESPONSES.put(403 , ResponseStatus.LACK_OF_RIGHTS);
		RESPONSES.put(408 , ResponseStatus.TIMEOUT);
		RESPONSES.put(500 , ResponseStatus.ERROR);
	}
	/**
	 * auth object.
	 */
	private IAuth auth = null;
	
	/**
	 * default constructor.
	 */
	public HttpCaller() {
		
	}
	
	/**
	 * constructor with auth param.
	 * @param auth auth value.
	 */
	public HttpCaller(IAuth auth) {
		this.auth = auth;
	}
	/**
	 * The lazy match keeps "{a}/{b}" as two placeholders rather than one.
	 */
	static final String RE_CURLY_BRACES_KEYS = "\\{[^\\}]*?\\}";
	/**
	 * concatenate the elements to create the data to send in the request.
	 * @param params parameters to concatenate.
	 * @return	string param concatenated.
	 * @throws UnsupportedEncodingException 
	 */
	public static String concatenateParams(Map<String, String> params) throws UnsupportedEncodingException {
		// Keys and values are URL-encoded as UTF-8 and pairs joined with &, so {q: "a b", n: "1"}
		// gives q=a+b&n=1 in map iteration order. The trailing & is then removed, so an empty map
		// makes deleteCharAt(-1) throw; getQueryParamsString guards against that.
		StringBuilder result = new StringBuilder();
	    for (Map.Entry<String, String> entry : params.entrySet()) {
	        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	        result.append("&");
	    }
	    result.deleteCharAt(result.length() - 1);
	    return result.toString();
	}
	
	/**
	 * get query parameters to send in a request.
	 * @param params parameters to add.
	 * @return	string representation of query parameters from map
	 * @throws UnsupportedEncodingException 
	 */
	private static String getQueryParamsString(Map<String, String> params) throws UnsupportedEncodingException {
		String result = "";
		if (params != null && !params.isEmpty()) {
			result = "?" + HttpCaller.concatenateParams(params);
		}
		return result;
	}
	
	
	/**
	 * fill the url with an uriParams object.
	 * @param url url containing {key} placeholders.
	 * @param uriParams values for the placeholders.
	 * @return the url with the placeholders replaced.
	 */
	public static String fillUriParams(String url, Map<String, String> uriParams) {
		
		if (uriParams == null || uriParams.isEmpty()) {
			return url;
		}
		
		// Placeholders are collected, then each is replaced: "/items/{id}/parts/{part}" with {id:
		// 7, part: a} becomes "/items/7/parts/a". Values go in without URL encoding. Each
		// placeholder needs a key in the map, since replace with a null value throws
		// NullPointerException.
		List<String> uriVars = new ArrayList<String>();
		Matcher matcher = Pattern.compile(RE_CURLY_BRACES_KEYS).matcher(url);
		while (matcher.find()) {
		    uriVars.add(matcher.group(0));
		}
		
		String filledUrl = url;
		
		for (String uriVar : uriVars) {
			
			String uriParamKey = uriVar.substring(1, uriVar.length() - 1);
			String uriParamValue = uriParams.get(uriParamKey);
			
			filledUrl = filledUrl.replace(uriVar, uriParamValue);
		}
		
		return filledUrl;
	}
	
	/**
	 * open a connection to the url.
	 * @param url url to connect to.
	 * @return the http connection.
	 */
	protected HttpURLConnection createConnection(URL url) throws IOException {
		// Subclasses can override this to supply the connection that call uses.
		return (HttpURLConnection) url.openConnection();
	}
	
	@Override
	public IResponse call(IRequest requestIn) throws Exception {
		
		HttpRequest request = (HttpRequest) requestIn;
		
		// Authentication is added once, before the retry loop. An AuthConnectionError is returned
		// as its response, while other exceptions propagate.
		if (auth != null) {
			try {
				this.auth.addAuthToRequest(this, requestIn);
			} catch (AuthConnectionError ex) {
				return ex.getResponse();
			}
		}
		
		IResponse response = null;
		URL url = new URL(request.getUrl() + HttpCaller.getQueryParamsString(request.getQueryParams()));
		
		// With zero attempts the loop never runs and call returns null; waitTime is in seconds.
		int attempts = request.getRetryStrategy().getAttemptsNum();
		int waitTime = request.getRetryStrategy().getWaitTime();
		for(int attempt = 0; attempt < attempts; attempt++) {
			try {
				
				HttpURLConnection connection = this.createConnection(url);
				connection.setRequestMethod(request.getRequestType().name());
				
				if(request.getHeaders() != null) {
					request.getHeaders().forEach((header, value) -> connection.setRequestProperty(header, value));
				}
				
				if (request.getRequestType() == HttpRequestType.POST && request.getData() != null) {
					connection.setDoOutput(true);
					DataOutputStream out = new DataOutputStream(connection.getOutputStream());
					out.write(request.getData());
					out.flush();
					out.close();
				}
				
				int statusCode = connection.getResponseCode();
				ResponseStatus status;
				if (statusCode >= 200 && statusCode < 300) {
					status = ResponseStatus.OK;
				}
				else {
					status = HttpCaller.RESPONSES.getOrDefault(statusCode, ResponseStatus.ERROR);
				}
				
				InputStream inputStream;
				// HttpURLConnection gives 4xx and 5xx bodies only through getErrorStream, which
				// can be null when the server sent no body.
				if (statusCode < 400) {
					inputStream = connection.getInputStream();
				} else {
					inputStream = connection.getErrorStream();
				}
				
				String contentType = connection.getContentType();
				// Using contains lets a header with parameters, such as a charset, still match.
				if (contentType != null && contentType.contains(JsonResponse.getContentType())) {
					response = new JsonResponse(inputStream, status, statusCode);
				} else if (contentType != null && contentType.contains(TextPlainResponse.getContentType())){
					response = new TextPlainResponse(inputStream, status, statusCode);
				} else {
					response = new UnknownResponse(inputStream, status, statusCode);
				}
				
				// NOT_CONNECTED, LACK_OF_RIGHTS and TIMEOUT neither return nor throw, so the loop
				// moves to the next attempt without waiting, and after the last attempt that
				// response is returned.
				if (response.getStatus() == ResponseStatus.OK) {
					return response;
				} else if (response.getStatus() == ResponseStatus.ERROR) {
					// Thrown so the catch below handles error statuses like I/O failures.
					throw new HttpCallerException(statusCode);
				}
			} catch(Exception ex) {
				// Only the final failure becomes a response. Earlier failures are dropped and the
				// loop tries again after waitTime seconds.
				if(attempt == attempts - 1) {
					StringBuilder message = new StringBuilder();
					message.append(String.format("Cannot reach %s", url.toString()));
					message.append(String.format(" after %d attempts waiting %d seconds between each one", attempts,
							waitTime));
					message.append(String.format(". Exception type and message: %s, %s",
							ex.getClass().getSimpleName(), ex.getMessage()));

					//Try to catch error info.
					if (response != null && response.getResponseStream() != null) {
						InputStreamReader streamReader = new InputStreamReader(response.getResponseStream());
						char[] buffer = new char[1024];
						int result = -1;
						do {							
							result = streamReader.read(buffer, 0, 1024);
							if (result != -1) {
								message.append(buffer, 0, result);
							}
						} while (result != -1);
						
					}
					JsonObject data = new JsonObject();
					data.addProperty("error", message.toString());
					// -1 marks a failure without an HTTP status, such as an IOException while
					// connecting.
					int statusCode = -1;
					if (ex instanceof HttpCallerException)
						statusCode = ((HttpCallerException) ex).getStatusCode();
					response = new JsonResponse(data, ResponseStatus.ERROR, statusCode);
				} else {
					// 1000L keeps the milliseconds in long arithmetic; an interrupt here escapes
					// call as InterruptedException.
					Thread.sleep(waitTime * 1000L);
				}
			}
		}
		return response;
	}


}
