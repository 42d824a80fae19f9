package com.qualeria.readers.parsing;

import java.util.List;

/**
 * Overrides narrow the return types to List<String> and String, which the raw IParser base
 * permits.
 */
public class RegexParser extends BaseParser
{
    @Override
    public List<String> getList(String expr, String data) {
        return null;
    }

    @Override
    public List<String> getList(String expr, Object data) {
        return null;
    }

    @Override
    public List<String> getSet(String expr, String data) {
        return null;
    }

    @Override
    public List<String> getSet(String expr, Object data) {
        return null;
    }

    @Override
    public String getOne(String expr, String data) {
        return null;
    }

    @Override
    public String getOne(String expr, Object data) {
        return null;
    }
}
