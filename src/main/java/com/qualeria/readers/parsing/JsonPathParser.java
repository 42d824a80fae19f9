/*
 * Runs JsonPath expressions against JSON text or a Gson JsonElement. Compiled expressions are kept
 * in the cache from JsonPath's CacheProvider, so a repeated expression reuses its compiled path
 * while it stays cached. getSet and getOne call getList and cast its result to JsonArray, then
 * either remove duplicates or take the first element.
 */
package com.qualeria.readers.parsing;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.cache.Cache;
import com.jayway.jsonpath.spi.cache.CacheProvider;

public class JsonPathParser<T> extends BaseParser
{
    private Cache cache;
    Gson gson = new Gson();

    public JsonPathParser()
    {
        cache = CacheProvider.getCache();
        gson = new Gson();
    }

    public JsonPath getJsonPath(String expr){

        // On a cache miss the expression is compiled and stored under its own text; a malformed
        // expression makes compile throw InvalidPathException.
        JsonPath jsonPath = cache.get(expr);
        if (jsonPath == null) {
            jsonPath =  JsonPath.compile(expr);
            cache.put(expr, jsonPath);
        }
        return  jsonPath;
    }

    @Override
    public Object getList(String expr, String data) {

        // An expression that is null, empty or not starting with $ runs no query and yields an
        // empty JsonArray, so "name" returns [].
        if(expr != null && !expr.isEmpty() && expr.startsWith("$")){
            JsonPath jsonPath = getJsonPath(expr);
            return  jsonPath.read(data);
        }else {
            return new JsonArray();
        }
    }

    @Override
    public Object getList(String expr, Object data) {

        if(expr != null && !expr.isEmpty() && expr.startsWith("$")){
            JsonPath jsonPath = getJsonPath(expr);
            return  jsonPath.read((JsonElement) data);
        }else {
            return new JsonArray();
        }
    }

    /**
     * Keeps the first of each group of elements with equal JSON text, in order: [1,"a",1,"1"]
     * gives [1,"a","1"], because a string prints with quotes and so differs from the number.
     */
    private JsonArray listToSet(JsonArray list){
        JsonArray result = new JsonArray();
        for (JsonElement element : list) {
            boolean exists = false;
            for(JsonElement set: result){
                if(set.toString().equals(element.toString())){
                    exists = true;
                }
            }
            if(!exists){
                result.add(element);
            }
        }
        return result;

    }

    @Override
    public Object getSet(String expr, String data) {
        JsonArray list = (JsonArray) this.getList(expr, data);
        return  this.listToSet(list);
    }

    @Override
    public Object getSet(String expr, Object data) {
        JsonArray list = (JsonArray) this.getList(expr, data);
        return  this.listToSet(list);
    }

    @Override
    public T getOne(String expr, String data) {
        JsonArray list = (JsonArray) this.getList(expr, data);
        // Needs at least one match; an empty array, including the one returned for an expression
        // without a leading $, makes get(0) throw.
        return (T) list.get(0);
    }

    @Override
    public T getOne(String expr, Object data) {
        JsonArray list = (JsonArray) this.getList(expr, data);
        return (T) list.get(0);
    }


}
