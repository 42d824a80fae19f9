/*
 * Abstract base for remote callers, adding nothing to the interface.
 */
package com.qualeria.readers.remote.http;

public abstract class BaseRemoteCaller implements com.qualeria.readers.remote.IRemoteCaller {

}
