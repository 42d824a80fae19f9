/*
 * Adds nothing to the base builder: build simply delegates, so validation and reader construction
 * match BaseOutputInterfaceBuilder.
 */
package com.qualeria.readers.outputinterface.builder;

import com.qualeria.readers.RemoteMetricReader;
import com.qualeria.readers.remote.auth.AuthConnectionError;

public class CLIOutputInterfaceBuilder extends BaseOutputInterfaceBuilder
{
    @Override
    public RemoteMetricReader build() throws IllegalArgumentException, AuthConnectionError {
        return super.build();
    }
}
