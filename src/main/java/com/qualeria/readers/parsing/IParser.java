/*
 * Applies an expression to text or to already parsed data, returning every match, the distinct
 * matches, or a single one.
 */
package com.qualeria.readers.parsing;

public interface IParser<T>
{
    public Object getList(String expr, String data);

    public Object getList(String expr, Object data);

    public Object getSet(String expr, String data);

    public Object getSet(String expr, Object data);

    public T getOne(String expr, String data);

    public T getOne(String expr, Object data);
}
