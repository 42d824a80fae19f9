/*
 * On each interval notification, fetches the organization's entitlements from the Anypoint host,
 * reads the assigned production vCores and emits one COUNT metric per vCore through the context's
 * reporter. notifyMe casts the event to RemoteMetricReaderContext and calls execute, which calls
 * getVCoresData (building the URL with getAnypointOrganizationsUrl) and then reportEnv. Failures
 * along this path surface as a DatadogReporterException carrying the org_id.
 */
package com.qualeria.datadog.reporter;

import com.google.gson.JsonObject;
import com.qualeria.datadog.exceptions.DatadogReporterException;
import com.qualeria.interval.IIntervalObserver;
import com.qualeria.readers.RemoteMetricReaderContext;
import com.qualeria.readers.remote.IResponse;
import com.qualeria.readers.remote.JsonResponse;
import com.qualeria.readers.remote.ResponseStatus;
import com.qualeria.readers.remote.RetryStrategy;
import com.qualeria.readers.remote.auth.IAuth;
import com.qualeria.readers.remote.http.HttpCaller;
import com.qualeria.readers.remote.http.HttpRequest;
import com.qualeria.readers.remote.http.HttpRequestType;
import com.qualeria.readers.reporting.ReportItemType;
import com.qualeria.readers.reporting.Reporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class DatadogReporter implements IIntervalObserver {
  
  private final String metricName = "datadog.marketplace.qualeria.mulesoft_anypoint";

	
	/**
	 * Emits one COUNT of 1.0 per vCore, each tagged with a sequential ID; with start 1 and vCores
	 * 3 the tags are vCoreID:1, vCoreID:2 and vCoreID:3.
	 */
	private void reportEnv(Reporter reporter, int start, int vCores) throws IOException{
	  
		for(int j=0; j<vCores; j++) {
            ArrayList<String> tags = new ArrayList<>();
            tags.add("vCoreID:"+(start+j));
            reporter.report(metricName, ReportItemType.COUNT, 1.0, tags);
		}
	}
	
	private JsonObject getVCoresData(RemoteMetricReaderContext context) throws DatadogReporterException {
		JsonObject config = context.getConfig();
        JsonObject hosts = config.get("hosts").getAsJsonObject();
        String orgId = config.get("org_id").getAsString();
    	Properties properties = context.getProperties();
        
        String anypointOrgsUrl = getAnypointOrganizationsUrl(hosts, properties);
        
        // The joined host and path are used as a format string, so the org id fills its
        // placeholder.
        String url = String.format(anypointOrgsUrl, orgId);
        
        HttpCaller caller = getHttpCaller( context.getAuth());
        HttpRequest request = new HttpRequest(HttpRequestType.GET, url, null, null, null, new RetryStrategy());

            IResponse response;
			try {
				response = caller.call(request);
				// A NOT_CONNECTED status triggers one connect through the context's IAuth, then a
				// single retry of the same request.
				if (response.getStatus() == ResponseStatus.NOT_CONNECTED) {
					context.getAuth().connect(caller);
					response = caller.call(request);
				}
				// A non-OK status becomes an IOException so the catch below wraps it with the org
				// id like any other failure, including a failed cast of the response.
				if (response.getStatus() != ResponseStatus.OK) {
					throw new IOException(String.format("Response status: %s", response.getStatus().name()));
				}
				JsonObject jsonObject = (JsonObject) ((JsonResponse) response).getData();
				return jsonObject.getAsJsonObject("entitlements");
			}
			catch(Exception ex) {
				throw new DatadogReporterException(orgId, ex);
			}	        
	}
	
	private String getAnypointOrganizationsUrl(JsonObject hosts, Properties properties) {
		String anypointUrl = hosts.get("anypoint").getAsString();
		String organizationsPath = properties.getProperty("anypointOrganizationsPath");
		
		return anypointUrl + organizationsPath;		    
	}

	private void execute(RemoteMetricReaderContext context) throws DatadogReporterException {

		JsonObject jObject = context.getConfig();
		String orgId = jObject.get("org_id").getAsString();
		JsonObject responseJson = getVCoresData(context);
			
		String coresAssigned = responseJson.getAsJsonObject("vCoresProduction").get("assigned").getAsString();
		float cores = Float.parseFloat(coresAssigned);
		// Fractional assigned vCores round up: an assigned value of "1.5" gives ceil(1.5) = 2, so
		// two metrics are emitted.
		int vCores = (int) Math.ceil(cores);
		
		// vCore IDs start at 1.
		int offset = 1;
		try {
		reportEnv(context.getReporter(), offset, vCores);
		offset += vCores;
		}catch(Exception ex) {
			throw new DatadogReporterException(orgId, ex);
		}
				
	}
	
	/**
	 * Overridable factory so a subclass can supply a different HttpCaller for the given auth.
	 */
	protected HttpCaller getHttpCaller( IAuth auth ) {
		return new HttpCaller(auth);
	}

	@Override
	public void notifyMe(Object event) throws DatadogReporterException {
		this.execute((RemoteMetricReaderContext)event);
	}

}
