/*
 * Builds the shared run context from a configuration JSON, given directly or parsed from a file.
 * Both constructors store the config before calling init. init reads the default host, optional
 * API filter, debug flag and proxy, then loads the API definitions and prefixes metric names with
 * any non-prod environment. It also loads a per-environment properties resource and sets up
 * authentication, either connecting or reusing a given bearer token. IO failures surface as
 * IllegalArgumentException.
 */
package com.qualeria.readers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeria.readers.remote.RetryStrategy;
import com.qualeria.readers.remote.auth.AuthConnectionError;
import com.qualeria.readers.remote.auth.BasicAuth;
import com.qualeria.readers.remote.auth.BearerAuth;
import com.qualeria.readers.remote.auth.OAuth;
import com.qualeria.readers.remote.http.HttpCaller;
import com.qualeria.readers.reporting.Reporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;

/** Context for RemoteMetricReader, providing necessary values for the RemoteMetricReader to run.
 *
 * Instantiates the common required context for processing Remote Metric Library reader execution.
 */
 public class RemoteMetricReaderContext extends BaseRemoteMetricReaderContext {

    /**
     * Must run after this.config is set; the proxy system properties are written before the APIs
     * load and before auth connects.
     */
    private void init(Reporter reporter, String metricPrefix, String defaultHostKey, String apisPath, String prevTs, String currentTs, String accessToken) throws IllegalArgumentException, AuthConnectionError {

        this.reporter = reporter;
        this.metricPrefix = metricPrefix;
        this.prevTs = prevTs;
        this.currentTs = currentTs;
        try {
            // Load endpoint defaults
            JsonObject hosts = this.config.get("hosts").getAsJsonObject();
            // The key must exist in "hosts": JsonObject.get returns null for a missing key, and
            // getAsString then throws NullPointerException, which nothing here catches.
            this.defaultHost = hosts.get(defaultHostKey).getAsString();

            // Filters
            JsonArray apiFilter = null;
            // Without "api_filter", null is passed to loadConfig.
            if (this.config.has("api_filter")) {
                apiFilter = this.config.getAsJsonArray("api_filter");
            }
            // debugMode
            if(this.config.has("debug_mode")) this.debugMode = this.config.get("debug_mode").getAsBoolean();

            // Load proxy configuration
            if (this.config.has("proxy")) {
                JsonElement proxy = this.config.get("proxy");
                setProxy(proxy.getAsJsonObject());
            }

            // Load api config
            this.apis = IOUtils.loadConfig(apisPath, apiFilter);

            // With app_env "Staging" the value becomes "staging" and a prefix "mrl" becomes
            // "staging.mrl"; "prod", or no app_env, leaves the prefix unchanged.
            String appEnv = "prod";

            if (this.config.has("app_env")) {
                appEnv = this.config.get("app_env").getAsString().toLowerCase();
                if (!appEnv.equals("prod"))
                    this.metricPrefix = appEnv+'.'+metricPrefix;
            }

            // The resource name follows the environment, e.g. "config-staging.properties", and is
            // read from the classpath.
            String propertiesFile = String.format("config-%s.properties", appEnv);
            
            this.properties = new Properties();
            try (InputStream stream = RemoteMetricReaderContext.class.getClassLoader().getResourceAsStream(propertiesFile)) {
                this.properties.load(stream);
            }
            

            // Configure default auth
            try {
                // OAuth is tried first; a NullPointerException, for example from a missing
                // oauth_provider, client_id or client_secret key, switches to BasicAuth.
                this.auth = new OAuth(hosts.get("oauth_provider").getAsString(),
                                        this.config.get("client_id").getAsString(),
                                        this.config.get("client_secret").getAsString(),
                                        new RetryStrategy(3, 2));
            } catch (NullPointerException ex) {
                // This fallback is not guarded: missing basic_auth_provider, username or password
                // keys throw out of init.
                this.auth = new BasicAuth(hosts.get("basic_auth_provider").getAsString(),
                                          this.config.get("username").getAsString(),
                                          this.config.get("password").getAsString(),
                                          new RetryStrategy(3, 2));
            }

            // A null token makes auth connect through getHttpCaller; otherwise the token is set
            // directly, and the cast requires the chosen auth object to be a BearerAuth.
            if (Objects.isNull(accessToken)) {
                this.auth.connect(getHttpCaller());
            } else {
                ((BearerAuth) this.auth).setAuthData(accessToken);
            }
        } catch (IOException e) {
            // Covers failures loading the APIs and the properties resource.
            throw new IllegalArgumentException("Failed loading APIs configuration, reason: "+e.getMessage());
        }
    }

    /**
     * Protected so a subclass can supply another caller; init uses it only when no access token is
     * given.
     */
    protected HttpCaller getHttpCaller() {
        return new HttpCaller();
    }

    /**
     * Default Constructor
     * @param config configuration json
     * @param reporter Reporter implementation
     * @param metricPrefix prefix for the reported metric names
     * @param defaultHost key of one of the "hosts" in the configuration to be used as default
     * @param apisPath path to the APIs configuration
     * @param prevTs previous timestamp
     * @param currentTs current timestamp
     * @param accessToken Bearer token to be reused instead of connecting again, or null
     * @throws IllegalArgumentException
     * @throws AuthConnectionError
     */
    public RemoteMetricReaderContext(JsonObject config, Reporter reporter, String metricPrefix, String defaultHost, String apisPath, String prevTs, String currentTs, String accessToken) throws IllegalArgumentException, AuthConnectionError {
        // Set before init, which reads it throughout.
        this.config = config;
        init(reporter, metricPrefix, defaultHost, apisPath, prevTs, currentTs, accessToken);
    }
    public RemoteMetricReaderContext(String configPath, Reporter reporter, String metricPrefix, String defaultHost, String apisPath, String prevTs, String currentTs, String accessToken) throws IllegalArgumentException, AuthConnectionError {
        // A failure opening or reading the file is reported before init runs, so nothing else is
        // set up.
        try (Reader reader = Files.newBufferedReader(Paths.get(configPath))) {
            this.config = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed loading APIs configuration, reason: "+e.getMessage());
        }
        init(reporter, metricPrefix, defaultHost, apisPath, prevTs, currentTs, accessToken);
    }

    /**
     * "no_proxy" is required: if absent, get returns null and getAsJsonArray throws. user, pass,
     * http and https are optional and become null when missing.
     */
    private void setProxy(JsonObject proxy) {
        JsonArray noProxy = proxy.get("no_proxy").getAsJsonArray();
        String[] noProxyArray = new String[noProxy.size()];
        for (int i = 0; i < noProxy.size(); i++) {
            noProxyArray[i] = noProxy.get(i).getAsString();
        }
        ProxyContext proxyContext = new ProxyContext();
        String user = proxy.has("user") ? proxy.get("user").getAsString() : null;
        String pass = proxy.has("pass") ? proxy.get("pass").getAsString() : null;
        String http = proxy.has("http") ? proxy.get("http").getAsString() : null;
        String https = proxy.has("https") ? proxy.get("https").getAsString() : null;
        // configureProxy takes the https server before the http one
        proxyContext.configureProxy(user, pass, https, http, noProxyArray);
    }

}
