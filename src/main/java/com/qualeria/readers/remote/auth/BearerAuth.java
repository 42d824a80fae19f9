/*
 * Fetches a bearer token by POSTing form data to a token URL and adds it as an Authorization
 * header to outgoing requests. init builds the token request; addAuthToRequest calls connect when
 * no header is stored, and connect sends that request through the given caller, reads access_token
 * from the JSON reply and stores it through setAuthData. A ReentrantLock lets one thread fetch the
 * token while other threads wait and then read the shared volatile header map.
 */
package com.qualeria.readers.remote.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeria.readers.remote.IRemoteCaller;
import com.qualeria.readers.remote.IRequest;
import com.qualeria.readers.remote.JsonResponse;
import com.qualeria.readers.remote.ResponseStatus;
import com.qualeria.readers.remote.RetryStrategy;
import com.qualeria.readers.remote.http.HttpCaller;
import com.qualeria.readers.remote.http.HttpRequest;
import com.qualeria.readers.remote.http.HttpRequestType;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BearerAuth extends BaseAuth {
	/**
	 * logger for the class.
	 */
	Logger logger = LogManager.getLogger(BearerAuth.class);
	
	private String accessToken = null;
	/**
	 * headers for the http request.
	 */
	private volatile Map<String, String> authHeader = null;
	/**
	 * http object.
	 */
	private HttpRequest connectRequest;
	
	/**
	 * lock object.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	
	/**
	 * Must run before connect, since it builds the POST that connect sends; the data map becomes
	 * the form body, for example {a: b} gives a=b. If encoding fails, only a warning is logged and
	 * connectRequest stays null.
	 */
	protected void init(String url, Map<String, String> data, RetryStrategy retryStrategy) {
		try {
			byte[] dataBytes = HttpCaller.concatenateParams(data).getBytes();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			headers.put("Accept", "application/json");
			this.connectRequest = new HttpRequest(HttpRequestType.POST, url, null, headers, dataBytes, retryStrategy);
		} catch (UnsupportedEncodingException e) {
			logger.warn("Failed configuring the Bearer Auth");
		}
	}
	
	/**
	 * connect with the token give by the API.
	 * @param remoteCaller remote caller object.
	 */
	@Override
	public void connect(IRemoteCaller remoteCaller) throws AuthConnectionError {
		
		
		// Only the thread that wins tryLock sends the token request; a thread arriving meanwhile
		// takes the else branch and waits. Each exit from the locked path unlocks before throwing
		// or returning.
		if (lock.tryLock()) {
			
			JsonResponse response;
			
			try {
				// The cast sits inside the try, so a caller returning a non-JSON response also
				// ends up as an AuthConnectionError.
				response = (JsonResponse) remoteCaller.call(this.connectRequest);
			} catch (Exception e) {
				
				JsonObject errorResponse = new JsonObject();
				errorResponse.addProperty("error", e.getMessage());
				lock.unlock();
				throw new AuthConnectionError(new JsonResponse(errorResponse , ResponseStatus.ERROR), "Error performing the http call");
			}
			if (response.getStatus() != ResponseStatus.OK) {
				
				// Clearing the header makes connected() report false and makes waiting threads
				// throw.
				this.authHeader = null;
				this.accessToken = null;
				lock.unlock();
				throw new AuthConnectionError(response, String.format("Cannot generate bearer auth. Response status: %s", response.getStatus().name()));
				

			} else {
				
				try {
					InputStreamReader reader = new InputStreamReader(response.getResponseStream());
					JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
					setAuthData(data.get("access_token").getAsString());
				} finally {
					lock.unlock();
				}
				
			}
		
		} else {
			
			logger.debug("Waiting for access token generation");
			// Locking and at once unlocking only blocks until the fetching thread finishes; its
			// outcome is then read from authHeader.
			lock.lock();
			lock.unlock();	
			if (this.authHeader == null) {
				JsonObject errorResponse = new JsonObject();
				errorResponse.addProperty("error", "The access token generation failed");
				throw new AuthConnectionError(new JsonResponse(errorResponse, ResponseStatus.ERROR), "Cannot generate bearer auth");
			}
		}

	}
	/**
	 * The map is fully built before one write to the volatile field, so readers see either the old
	 * map or the whole new one.
	 */
	public void setAuthData(String accessToken) {
		this.accessToken = accessToken;
		Map<String, String> authHeader = new HashMap<String ,String>();
		authHeader.put("Authorization", "Bearer " + this.accessToken);	
		this.authHeader = authHeader;
	}


	/**
	 * add the authentication when do the request.
	 */
	@Override
	public void addAuthToRequest(IRemoteCaller remoteCaller, IRequest requestIn) throws Exception {
		
		HttpRequest request = (HttpRequest)requestIn;
		
		//Check if the auth request is the current request. If so, then mo need to add the token.
		if (requestIn == this.connectRequest) {
			// Returning here prevents recursion: connect sends this request through the same
			// caller, which calls back into this method, and with no header stored it would call
			// connect again on the same thread, where the reentrant lock succeeds again.
			return;
		}

		if (this.authHeader == null) {
			// The token is fetched lazily on first use and kept until connect clears it.
			this.connect(remoteCaller);
		}

		if (request.getHeaders() == null) {
			 request.setHeaders(new HashMap<String, String>());
		}
		request.getHeaders().putAll(this.authHeader);
	}
	
	/*
	 * return auth check
	 */
	@Override
	public boolean connected(){
		return this.authHeader != null;
	}

	public String getAccessToken() {
		return accessToken;
	}	
}
