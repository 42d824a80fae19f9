/*
 * Abstract base for authentication strategies, adding nothing to IAuth.
 */
package com.qualeria.readers.remote.auth;

public abstract class BaseAuth implements IAuth {
	
}
