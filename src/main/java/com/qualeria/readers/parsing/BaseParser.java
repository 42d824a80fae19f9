/*
 * Abstract parser base; it implements IParser raw and declares no members.
 */
package com.qualeria.readers.parsing;

public abstract class BaseParser<T> implements IParser
{
}
