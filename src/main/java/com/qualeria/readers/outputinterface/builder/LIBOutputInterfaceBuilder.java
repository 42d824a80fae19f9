/*
 * Like the CLI builder, build delegates unchanged to BaseOutputInterfaceBuilder, so both produce
 * readers through identical checks and steps.
 */
package com.qualeria.readers.outputinterface.builder;

import com.qualeria.readers.RemoteMetricReader;
import com.qualeria.readers.remote.auth.AuthConnectionError;

public class LIBOutputInterfaceBuilder extends BaseOutputInterfaceBuilder
{
    @Override
    public RemoteMetricReader build() throws IllegalArgumentException, AuthConnectionError {
        return super.build();
    }
}
