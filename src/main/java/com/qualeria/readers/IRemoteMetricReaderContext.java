/*
 * Shared state read by each endpoint task: the JSON config, whose hosts object maps host_key names
 * to base URLs, the default host used for extra attributes, and the previous and current
 * timestamps returned for %-prefixed params.
 */
package com.qualeria.readers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qualeria.readers.remote.auth.IAuth;
import com.qualeria.readers.reporting.Reporter;

import java.util.Properties;

public interface IRemoteMetricReaderContext {

	public Reporter getReporter();

	public JsonObject getConfig();

	public Properties getProperties();
    
    public JsonArray getApis();
    
    public String getDefaultHost();
	
	public String getMetricPrefix();
	
	public boolean isDebugMode();
	
	public IAuth getAuth();

	public String getPrevTs();
	
	public String getCurrentTs();

}
