/*
 * Holds proxy settings and publishes them as JVM-wide system properties. configureProxy checks
 * that at least one of the two servers is given, stores every argument, then writes host, port and
 * optional credentials under the "http." and "https." prefixes for each non-empty server, and
 * joins the no-proxy list into http.nonProxyHosts. The private helpers read the fields, so they
 * only work after configureProxy has stored them.
 */
package com.qualeria.readers;

public class ProxyContext {
    // HTTP SERVER
    private String http = null;

    // HTTPS SERVER
    private String https = null;
    // NO PROXY
    private String[] noProxy;

    private String user;
    private String pswd;

    public ProxyContext() {
        this.pswd = null;
        this.user = null;
        this.noProxy = null;
    }

    /**
     * Takes the https server before the http one; a null or empty value skips that scheme.
     */
    public void configureProxy(String username, String password, String _https, String _http, String[] _noProxy) {
        
        if ((_http == null || _http.isEmpty())  && (_https == null || _https.isEmpty())) {
            throw new IllegalArgumentException("At least one http or https server parameter must be present.");
        }

        this.http = _http;
        this.https = _https;
        this.noProxy = _noProxy;
        this.pswd = password;
        this.user = username;

        if (http != null && !http.isEmpty()) {
            setProxyProperties(false);
        }

        if (https != null && !https.isEmpty()) {
            setProxyProperties(true);
        }

        if (noProxy != null && noProxy.length > 0) {
            setNoProxyProperties();
        }
    }

    private void setProxyProperties(boolean isHttps) {

        final String keyPrefix = isHttps ? "https." : "http.";
        final String serverAddress = isHttps ? https : http;

        // Port falls back to "80"; for "proxy.local:8080" the port is "8080" and the host
        // "proxy.local".
        String port = "80";
        String servername = serverAddress;
        if(serverAddress.contains(":")) {
            port=serverAddress.split(":")[1];
            servername=servername.replace(":"+port, "");
        } 

        System.setProperty(keyPrefix+"proxyHost", servername);
        System.setProperty(keyPrefix+"proxyPort", port);
        
        // Credentials are written only when both user and password are non-empty.
        if (user != null && !user.isEmpty() && pswd != null && !pswd.isEmpty()) {
            System.setProperty(keyPrefix+"proxyUser", user);
            System.setProperty(keyPrefix+"proxyPassword", pswd); 
        }
    }

    private void setNoProxyProperties() {
        StringBuilder noProxyString = new StringBuilder();

        // Entries are joined with "|", so {"a", "b"} gives "a|b".
        for(int i = 0; i < noProxy.length; i++) {
            noProxyString.append(noProxy[i]);
            if(i < noProxy.length - 1) noProxyString.append("|");
        }

        System.setProperty("http.nonProxyHosts", noProxyString.toString());

    }
    
}
