/*
 * Collects the settings a RemoteMetricReader needs through chained with-methods, each of which
 * overwrites one field and returns the same builder, and then assembles the reader in build. build
 * checks that every setting except the access token is non-null, wraps the output stream in a
 * Reporter, runs the JsonPath setup and passes all eight values to a RemoteMetricReaderContext,
 * from which the reader is made. The setters may be called in any order and more than once; only
 * the values present when build runs count.
 */
package com.qualeria.readers.outputinterface.builder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.qualeria.readers.JsonPathConfig;
import com.qualeria.readers.RemoteMetricReader;
import com.qualeria.readers.RemoteMetricReaderContext;
import com.qualeria.readers.remote.auth.AuthConnectionError;
import com.qualeria.readers.reporting.Reporter;

import java.io.OutputStream;

public abstract class BaseOutputInterfaceBuilder implements IOutputInterfaceBuilder
{
    private JsonObject config = null;
    private OutputStream outputStream = null;
    private String mprefix = null;
    private String dhkey = null;
    private String apis = null;
    private String prevTs = null;
    private String currentTs = null;
    /**
     * The only optional setting: build does not check it, so a null token reaches the context
     * unchanged.
     */
    private String token = null;

    public RemoteMetricReader build() throws IllegalArgumentException, AuthConnectionError
    {
        // Seven of the eight fields must be non-null, and passing null to a with-method clears a
        // value, so this check then fails.
        if(config != null && outputStream != null && mprefix != null && dhkey != null &&
            apis != null && prevTs != null && currentTs != null){
            Reporter reporter = new Reporter(outputStream);
            JsonPathConfig.setupJsonPath();
            RemoteMetricReaderContext remoteMetricReaderContext = new RemoteMetricReaderContext(config, reporter, mprefix, dhkey,
                    apis, prevTs,
                    currentTs, token);
            return new RemoteMetricReader(remoteMetricReaderContext);
        }
        else
        {
            // Each flag shows whether that field was set; with only config and token given, the
            // message reads config OK: true and false for the other six.
            throw new IllegalArgumentException(String.format("Some required configurations are missing: config OK: %b, outputStream OK: %b, mprefix OK: %b, dhkey OK: %b, apis OK: %b, prevTs OK: %b, currentTs OK: %b",
                    config != null, outputStream != null, mprefix != null, dhkey != null, apis != null, prevTs != null, currentTs != null));
        }
    }

    public IOutputInterfaceBuilder withJsonConfiguration(JsonObject jsonConfiguration)
    {
        this.config = jsonConfiguration;
        return this;
    }

    public IOutputInterfaceBuilder withJsonConfiguration(String jsonConfiguration)
    {
        try
        {
            // Valid JSON that is not an object, such as [1], fails in getAsJsonObject with
            // IllegalStateException, which this catch does not convert.
            this.config = JsonParser.parseString(jsonConfiguration).getAsJsonObject();
            return this;
        }
        catch (JsonParseException ex)
        {
            // Only the parser's message is kept; the JsonParseException is not attached as the
            // cause.
            throw new IllegalArgumentException("Failed loading configuration. Cause: " + ex.getMessage());
        }
    }

    public IOutputInterfaceBuilder withOutputStream(OutputStream outputStream)
    {
        this.outputStream = outputStream;
        return this;
    }

    public IOutputInterfaceBuilder withMetricPrefix(String metricPrefix)
    {
        this.mprefix = metricPrefix;
        return this;
    }

    public IOutputInterfaceBuilder withDefaultHostKey(String defaultHostKey)
    {
        this.dhkey = defaultHostKey;
        return this;
    }

    public IOutputInterfaceBuilder withApis(String apisPath)
    {
        this.apis = apisPath;
        return this;
    }

    public IOutputInterfaceBuilder withAccessToken(String accessToken)
    {
        this.token = accessToken;
        return this;
    }

    public IOutputInterfaceBuilder withPrevTs(String prevTs)
    {
        this.prevTs = prevTs;
        return this;
    }

    public IOutputInterfaceBuilder withCurrentTs(String currentTs)
    {
        this.currentTs = currentTs;
        return this;
    }
}
