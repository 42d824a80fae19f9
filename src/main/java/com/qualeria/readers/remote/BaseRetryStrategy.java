/*
 * Abstract base for retry strategies; it declares no members of its own.
 */
package com.qualeria.readers.remote;

public abstract class BaseRetryStrategy implements IRetryStrategy
{
}
