package com.qualeria.readers.parsing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Overrides narrow the return types to List<String> and String, which the raw IParser base
 * permits. expr is a regular expression over the text of data; each match gives the pattern's
 * first group where it has one, else the whole match.
 */
public class RegexParser extends BaseParser
{
    @Override
    public List<String> getList(String expr, String data) {
        List<String> result = new ArrayList<String>();
        Matcher matcher = Pattern.compile(expr).matcher(data);
        while (matcher.find()) {
            result.add(matcher.group(matcher.groupCount() > 0 ? 1 : 0));
        }
        return result;
    }

    @Override
    public List<String> getList(String expr, Object data) {
        return getList(expr, String.valueOf(data));
    }

    @Override
    public List<String> getSet(String expr, String data) {
        // first occurrences kept, in order
        return new ArrayList<String>(new LinkedHashSet<String>(getList(expr, data)));
    }

    @Override
    public List<String> getSet(String expr, Object data) {
        return getSet(expr, String.valueOf(data));
    }

    @Override
    public String getOne(String expr, String data) {
        List<String> list = getList(expr, data);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public String getOne(String expr, Object data) {
        return getOne(expr, String.valueOf(data));
    }
}
