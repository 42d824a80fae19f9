/*
 * Fetches one configured endpoint page by page over HTTP. The constructor builds a single
 * HttpRequest from the endpoint's method, query params, headers and body params. Each execute call
 * adds paging params to that request, sends it, reconnects once on NOT_CONNECTED and throws on any
 * non-OK status. Offset, nextPage and lastPage carry paging state between calls, so callers repeat
 * execute until it returns null.
 */
package com.qualeria.readers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.qualeria.readers.parsing.JsonPathParser;
import com.qualeria.readers.remote.JsonResponse;
import com.qualeria.readers.remote.ResponseStatus;
import com.qualeria.readers.remote.RetryStrategy;
import com.qualeria.readers.remote.http.HttpCaller;
import com.qualeria.readers.remote.http.HttpRequest;
import com.qualeria.readers.remote.http.HttpRequestType;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EndpointReader extends BaseEndpointReader {
	final static Logger logger = LogManager.getLogger(EndpointReader.class);
	final static String RE_CURLY_BRACES_KEYS = "\\{[^\\}]*?\\}";
	private IRemoteMetricReaderContext context;
	private JsonObject endpoint;
	private JsonPathParser jpParser;
	/**
	 * offset serves offset paging and nextPage serves page_token paging; once lastPage is set,
	 * every later execute call returns null.
	 */
	private int offset = 0;
	private String nextPage = "";
	private HttpRequest request; // prepare once reuse it
	private boolean lastPage = false;
	private HttpCaller httpCaller;
	
	public EndpointReader(IRemoteMetricReaderContext context, String url, JsonObject endpoint, Map<String, String> parentData) {
		this.context = context;
		this.endpoint = endpoint;
		jpParser = new JsonPathParser<>();
		String method = "GET";

		if (endpoint.has("method"))
			method = endpoint.get("method").getAsString().toUpperCase();

		Map<String,String> queryParams = EndpointRecursiveAction.prepareParams(context,endpoint,"query_params", parentData);
		Map<String,String> headers = EndpointRecursiveAction.prepareParams(context,endpoint,"headers", parentData);
		Map<String,String> bodyParams = EndpointRecursiveAction.prepareParams(context,endpoint,"body_params", parentData);
		byte[] bodyBytes = null;

		// Body params are sent as a flat JSON object of string values in UTF-8, e.g. a=1 becomes
		// {"a":"1"}; with no body params, bodyBytes stays null.
		if (!bodyParams.isEmpty()) {
			// the body params are sent as a JSON object
			JsonObject bodyData = new JsonObject(); 
			for (Map.Entry<String, String> entry : bodyParams.entrySet()) {
				bodyData.addProperty(entry.getKey(), entry.getValue());
			}
			try { 
				bodyBytes = bodyData.toString().getBytes("utf-8");
			} catch (UnsupportedEncodingException e) { 
					bodyData = new JsonObject(); // reset the JSON
					try { 
						bodyBytes = bodyData.toString().getBytes("utf-8");
					} catch (UnsupportedEncodingException e2) {
						// do nothing. We are here if the native encoding fails. impossible.
					}
			}
		}
		// The method, GET by default and upper-cased, must name an HttpRequestType constant or
		// valueOf throws IllegalArgumentException; this one request is reused for every page.
		request = new HttpRequest(HttpRequestType.valueOf(method), url, queryParams, headers, bodyBytes, new RetryStrategy());
		httpCaller = new HttpCaller(context.getAuth());
	}
	
	protected HttpCaller getHttpCaller() {
		return this.httpCaller;
	}
	
	/**
	 * Writes into the request's own query map, so each call overwrites the previous page's values.
	 * Offset paging sets the limit and the current offset; page_token adds the token only once one
	 * is known, so the first call goes out without it.
	 */
	private void preparePagingQueryParams(JsonObject paging, Map<String,String> queryParams, String nextPage, int offset) {
		if (paging != null) {
			if (paging.get("type").getAsString().equals("offset")) {
				queryParams.put(paging.get("param_limit").getAsString(), paging.get("limit").getAsString());
				queryParams.put(paging.get("param").getAsString(), Integer.toString(offset));
			}
			if (paging.get("type").getAsString().equals("page_token") && !nextPage.isEmpty()) {
				queryParams.put(paging.get("param").getAsString(), nextPage);
			}
		}
	}

	@Override
	public JsonResponse execute() throws Exception {
		if (lastPage)
			return null;
		
		HttpCaller httpCaller = getHttpCaller();
		JsonObject paging = endpoint.getAsJsonObject("paging");
		preparePagingQueryParams(paging, request.getQueryParams(), nextPage, offset);

		JsonResponse jsonResponse = (JsonResponse) httpCaller.call(request);

		// if the response status is NOT_CONNECTED then we do the following:
		// we reauthenticate the connected app and we rerun the request
		// we connect only  if we are not already connected
		if (jsonResponse.getStatus() == ResponseStatus.NOT_CONNECTED) {
			// Reconnect through the shared auth and retry once; the retried response goes through
			// the same status check below.
			context.getAuth().connect(httpCaller);
			jsonResponse = (JsonResponse) httpCaller.call(request);
		}
		else {
			logger.debug("Reusing access token");
		}
		
		// Any status other than OK, including a second NOT_CONNECTED, becomes an exception naming
		// the URL, reason, status and response body, or unknown when there is none.
		if (jsonResponse.getStatus() != ResponseStatus.OK) {
			String message = "Failed calling Anypoint endpoint %s. Reason: %s. Response code: %s. Response body: %s";
			String reason;
			if (jsonResponse.getStatus() == ResponseStatus.LACK_OF_RIGHTS)
				reason = "The Connected App account does not have the required access permissions";
			else
				reason = "Error connecting the Anypoint server. If recurrent error, contact support";
			JsonElement data = (JsonElement) jsonResponse.getData();
			String dataStr = "unknown";
			if (data !=null)
				dataStr = data.toString();
			throw new Exception(String.format(message, request.getUrl(), reason, jsonResponse.getStatus().name(), dataStr));
		}

		// An endpoint without paging returns its single response once.
		if (paging == null) {  // if not paging endpoint, we return the object and set lastPage=true
				lastPage = true;
		}
		else {
			JsonElement jsonData = (JsonElement) jsonResponse.getData();
			// list_root is a JSON path into the response; a JSON null or an empty array ends
			// paging and returns null instead of this response.
			JsonElement origListObj = (JsonElement) jpParser.getOne(paging.get("list_root").getAsString(), jsonData);
			if (origListObj.isJsonNull()) {
				lastPage = true;
				return null;
			}

			JsonArray origList = (JsonArray) origListObj;

			if (origList.size() == 0) {
				lastPage = true;
				return null;
			}
			else {
				switch (paging.get("type").getAsString())	{
					case "offset":
						// a page smaller than the limit is the last one
						int limit = paging.get("limit").getAsInt();
						// With limit 100, a full page of 100 moves offset to 100 and paging
						// continues; a page of 37 sets lastPage, yet this response is still
						// returned.
						if (origList.size() < limit)
							lastPage = true;
						offset += limit;
						break;
					case "page_token":
						// A missing token, an empty one or the text null ends paging after this
						// response is returned.
						JsonElement jsonElement = (JsonElement) jpParser.getOne(paging.get("next_page").getAsString(), jsonData);
						nextPage = jsonElement.isJsonNull() ? null : jsonElement.getAsString();
						if (nextPage == null || nextPage.isEmpty() || nextPage.toLowerCase().contentEquals("null")) {
							lastPage = true;
						}
						break;
					}
			}
		}
		return jsonResponse;
	}
}
