/*
 * Response whose body is JSON, held either as an already parsed element or as a stream that is
 * parsed on the first getData call. The parsed result is kept in data, so later calls return it
 * without touching the stream again; with neither set, getData returns null.
 */
package com.qualeria.readers.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JsonResponse extends BaseResponse
{
    private JsonElement data;

    public JsonResponse(JsonElement data, ResponseStatus status)
    {
        // Constructors without a status code store -1.
        this(data, status, -1);
    }

    public JsonResponse(InputStream responseStream, ResponseStatus status)
    {
        this(responseStream, status, -1);
    }

    public JsonResponse(JsonElement data, ResponseStatus status, int statusCode)
    {
        super(status, statusCode);
        this.data = data;
        this.responseStream = null;
    }

    public JsonResponse(InputStream responseStream, ResponseStatus status, int statusCode)
    {
        super(status, statusCode);
        this.data = null;
        this.responseStream = responseStream;
    }

    @Override
    public Object getData() throws IOException {

        if(data == null && this.responseStream != null)
        {
            InputStreamReader streamReader = new InputStreamReader(this.responseStream);
            // Parsing consumes the stream; malformed JSON throws a JsonParseException out of
            // getData instead of falling back to an empty value.
            data = JsonParser.parseReader(streamReader);
        }

        return this.data;
    }

    public static String getContentType(){
        return "application/json";
    }
}
