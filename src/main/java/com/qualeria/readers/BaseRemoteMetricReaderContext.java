/*
 * Holds the shared state of one metric-reading run and exposes it through getters that return the
 * held references. That state covers configuration, properties, APIs, auth, reporter, default
 * host, metric prefix and timestamp window. The fields have package access and no setters here, so
 * only code in com.qualeria.readers can assign them.
 */
package com.qualeria.readers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qualeria.readers.remote.auth.IAuth;
import com.qualeria.readers.reporting.Reporter;

import java.util.Properties;

public abstract class BaseRemoteMetricReaderContext implements IRemoteMetricReaderContext {
	/**
	 * Both timestamps stay null until assigned and are kept as raw strings.
	 */
	String prevTs = null;
	String currentTs = null;
	Reporter reporter;
	JsonObject config;
	Properties properties;
	String defaultHost;
	String metricPrefix;
	JsonArray apis;
	IAuth auth;
	boolean debugMode = false;
	
	@Override
	public Reporter getReporter() {
		return this.reporter;
	}
	
	@Override
	public JsonObject getConfig() {
		return this.config;
	}
	
	@Override
	public Properties getProperties() {
		return this.properties;
	}
	
	@Override
	public JsonArray getApis() {
		return this.apis;
	}
	
	@Override
	public String getDefaultHost() {
		return this.defaultHost;
	}
	
	@Override
	public String getMetricPrefix() {
		return this.metricPrefix;
	}
	
	@Override
	public boolean isDebugMode() {
		return this.debugMode;
	}
	
	@Override
	public IAuth getAuth() {
		return this.auth;
	}
	
	@Override
	public String getPrevTs() {
		return this.prevTs;
	}

	@Override
	public String getCurrentTs() {
		return currentTs;
	}
	
}
