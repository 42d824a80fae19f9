/*
 * Fluent contract for assembling a RemoteMetricReader: each with-method records one setting and
 * returns a builder so calls can be chained, and build turns the recorded settings into a reader.
 * The JSON configuration can be supplied either as a parsed JsonObject or as text.
 */
package com.qualeria.readers.outputinterface.builder;

import com.google.gson.JsonObject;
import com.qualeria.readers.RemoteMetricReader;
import com.qualeria.readers.remote.auth.AuthConnectionError;

import java.io.OutputStream;

public interface IOutputInterfaceBuilder
{
    RemoteMetricReader build() throws IllegalArgumentException, AuthConnectionError;

    IOutputInterfaceBuilder withJsonConfiguration(JsonObject jsonConfiguration);
    IOutputInterfaceBuilder withJsonConfiguration(String jsonConfiguration);

    IOutputInterfaceBuilder withOutputStream(OutputStream outputStream);

    IOutputInterfaceBuilder withMetricPrefix(String metricPrefix);

    IOutputInterfaceBuilder withDefaultHostKey(String defaultHostKey);

    IOutputInterfaceBuilder withApis(String apisPath);

    IOutputInterfaceBuilder withPrevTs(String prevTs);

    IOutputInterfaceBuilder withCurrentTs(String currentTs);

    IOutputInterfaceBuilder withAccessToken(String accessToken);
}
