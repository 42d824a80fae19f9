package com.qualeria.readers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.qualeria.readers.parsing.JsonPathParser;
import com.qualeria.readers.remote.JsonResponse;
import com.qualeria.readers.reporting.ReportItemType;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** MetricGenerator convert data from remote endpoints to metrics to be reported.
 * This conversion is driven by the MRM input json.
 */
public class MetricGenerator extends BaseMetricGenerator {
    static final Logger logger = LogManager.getLogger(MetricGenerator.class);

    private IRemoteMetricReaderContext context;
    private String name;
    private JsonObject endpoint;
    private JsonResponse jsonResponse = null;
    private Map<String, String> parentData;
    JsonPathParser jpParser;
    private Gson gson;


    /** MetricGenerator constructor.
     *
     * @param context An instance of IRemoteMetricReaderContext implementation.
     * @param name A string value associated with the current parsed endpoint at the MRM json script.
     * @param endpoint A JsonObject instance of an endpoint entry in the MRM json script.
     * @param jsonResponse A JsonResponse instance holding data read from the current endpoint.
     * @param parentData  A Map holding data fetched from the parent endpoints.
     */
    public MetricGenerator(IRemoteMetricReaderContext context, String name, JsonObject endpoint, JsonResponse jsonResponse, Map<String, String> parentData) {
        this.context = context;
        this.name = name;
        this.endpoint = endpoint;
        this.jsonResponse = jsonResponse;
        this.parentData = parentData;
        this.jpParser = new JsonPathParser();
        this.gson = new Gson();
    }

    /**
     * Matches one brace-wrapped key such as "{host}". The lazy quantifier makes "{a}{b}" give two
     * matches rather than one that spans both.
     */
    final static String RE_CURLY_BRACES_KEYS = "\\{[^\\}]*?\\}";

    /** This function takes a tag json and returns a json with its json path expression evaluated.
     * It will read all entries within the 'tags_expr_str' entry of the selector parameter json, and
     * evaluate all its entries as json path expressions. For those json path expressions that evaluate to 
     * an empty JsonArray, it tries to fetch the equivalent value from parentData map. Then the returned json
     * is the json that hold the tags evaluated.
     *
     * @param selector A JsonObject that hold the current a selector entry at the mrm json script.
     * @return A JsonObject that holds the tags expressed by the 'tags_expr_str' entry with their evaluated
     *      values as json path expressions.
     * @throws IOException
     */
    private JsonObject readTagsExprValues(JsonObject selector) throws IOException {
        JsonObject tagsExprValues = new JsonObject();
        if (selector.has("tags_expr_str")) {
            for(Map.Entry<String, JsonElement> entry: selector.get("tags_expr_str").getAsJsonObject().entrySet()) {
                String value = entry.getValue().getAsString();
                Object tags = jpParser.getList(value, jsonResponse.getData());
                // An empty result means the expression matched nothing in the response. The text
                // is then used either as a parent key or as a literal tag value.
                if (((JsonArray)tags).size() == 0) {
                    Matcher matcher = Pattern
                        .compile(RE_CURLY_BRACES_KEYS)
                        .matcher(value);
                    if (matcher.find()) {
                        // The whole value, minus its first and last characters, is the parentData
                        // key, so "{host}" looks up "host". An absent key adds a JSON null, and
                        // generateTags skips it.
                        tagsExprValues.addProperty(entry.getKey(), parentData.get(value.substring(1, value.length() -1)));
                    }
                    else {
                        // With no braces, the expression text itself becomes a constant tag value
                        // for every item.
                        tagsExprValues.addProperty(entry.getKey(), value);
                    }
                }
                else {
                    // Array tags are indexed per item by generateTags.
                    tagsExprValues.add(entry.getKey(), (JsonArray)tags);
                }
            }
        }
        return tagsExprValues;
    }


    /** Keys to be populated at the 'base_tags' attribute. */
    static String[] BASE_TAGS = {
        "env_id",
        "org_id",
    };

    /** Fetch each of the BASE_TAGS keys values from the current configuration json field.
     *
     * It takes into account the excluded_base_tags parameter in current endpoint entry in the MRM json script.
     * Following the mrm parsed json scrip 'endpoint' instance.
     * @return A JsonArray holding base tags entries of the current endpoint instance.
     */
    private JsonArray generateBaseTags() {
        JsonArray tags = new JsonArray();

        JsonArray excludedTags;
        if (endpoint.has("excluded_base_tags")) {
            excludedTags = endpoint.get("excluded_base_tags").getAsJsonArray();
        } else {
            excludedTags = new JsonArray();
        }

        boolean excluded;
        for (String tagKey: BASE_TAGS) {
            excluded = false;
            for (int i=0;i<excludedTags.size();i++) {
                if (excludedTags.get(i).getAsString().equals(tagKey)) excluded = true;
            }
            if (!excluded) {
                // Every key that is not excluded must exist in the config. The tag reads as
                // "env_id:<value>".
                tags.add(tagKey + ":" + context.getConfig().get(tagKey).getAsString());
            }
        }
        return tags;
    }

    /** Calculates the number of metrics to be reported by the current endpoint instance.
     * This metrics is decided by the json path expressions lengths in the current MRM parsed json 'selector' passed as 
     * first parameter.
     *
     * @param sExprV A JsonArray holding values fetched from the 'expr_str' entry of the current selector.
     * @param fExprV A JsonArray holding values fetched from the 'field_expr_str' entry of the current selector.
     * @return The metric length given by the max value between sExprV, and fExprV lengths.
     */
    private int calcNItems(JsonArray sExprV, Object fExprV) {
        // A constant field (a String) adds no length. For example, 3 selector values with 5 field
        // values give 5 items, and 0 selector values with a constant field give 0 items.
        int maxLen = sExprV.size();
        if (fExprV instanceof JsonArray && ((JsonArray)fExprV).size() > maxLen) {
            maxLen = ((JsonArray)fExprV).size();
        }
        return maxLen;
    }

    /** Checks whether the given key is one of the keys of a given JsonObject instance.
     *  Comparison between keys is done case insensitive. 
     */
    private boolean jsonObjectContains(JsonObject object, String item) {
        boolean contains = false;
        for(Map.Entry<String, JsonElement> entry: object.entrySet()) {
            if ( entry.getKey().toLowerCase().equals(item.toLowerCase())) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    String RE_NUMBER = "-?[0-9.]+";
    String RE_NOT_NUMBER = "[^0-9.-][^0-9.]*";

    /** Reads a numeric value, optionally followed by a unit.
     *
     * @param stringValue The text holding a number or a number with a unit.
     * @return A two items array: the value as a Double and the unit (or null).
     * @throws Exception If the text is not a number or a number with a unit.
     */
    private Object[] readValueUnit(String stringValue) throws Exception {
        
        String unit = null;
        double value;
        // "12.5ms" fails to parse here, so the unit becomes "ms" and the value 12.5. Text with no
        // non-numeric character that still fails, such as "1.2.3", is rejected. A null stringValue
        // throws NullPointerException, which is not caught.
        try {
            value = Double.parseDouble(stringValue);
        } catch (NumberFormatException ex) {
            Matcher matcher = Pattern
                .compile(RE_NOT_NUMBER)
                .matcher(stringValue);
            if (!matcher.find()) {
                throw new Exception(String.format("Invalid value, expected a number or a number with a unit, but got %s", stringValue));
            }
            Matcher numberMatcher = Pattern
                .compile(RE_NUMBER)
                .matcher(stringValue);
            if (!numberMatcher.find()) {
                throw new Exception(String.format("Invalid value, expected a number or a number with a unit, but got %s", stringValue));
            }
            value = Double.parseDouble(numberMatcher.group(0));
            unit = matcher.group(0);
        }
        return new Object[] { value, unit };
    }

    /**
     * An array yields its i-th item, and any other value is returned whole, so constant tags and
     * fields repeat for every item. An array shorter than the item count makes get(i) throw.
     */
    private String getValue(Object obj, int i) {
        if (obj instanceof JsonArray) {
            JsonElement element = ((JsonArray)obj).get(i);
            if (element.isJsonNull()) {
                return null;
            }
            if (element instanceof JsonPrimitive) {
                JsonPrimitive primitive = (JsonPrimitive) element;
                // Booleans are written as "True"/"False", not Gson's lowercase form.
                if (primitive.isBoolean()) {
                    return primitive.getAsBoolean() ? "True" : "False";
                } 
            }
            String result;
            try {
                result = element.getAsString();
            } catch (java.lang.IllegalStateException ex) {
                // Elements that getAsString rejects with IllegalStateException are written as
                // their JSON text.
                result = element.toString();
            }
            return result;
        } else if (obj instanceof JsonElement) {
            return ((JsonElement)obj).getAsString();
        }
        return (String)obj;
    }

    private JsonArray generateTags(JsonArray baseTags, JsonObject tExprV, int i) {
        JsonArray tags = new JsonArray();
        // Base tags come first, then the tags for this item.
        tags.addAll(baseTags);

        for (Map.Entry<String, JsonElement> entry: tExprV.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) //  If we get some null array or a null JsonElement, continue
                continue;
            String tagValue = getValue(value, i);
            if (Objects.isNull(tagValue)) continue;
            tags.add(entry.getKey() + ":" + tagValue);
        }
        return tags;
    }

    /**
     * This uses exact double equality against the endpoint's ignored_values, so [0, -1] drops
     * readings of 0 and -1. A ClassCastException on an entry ends the search and keeps the value.
     */
    private boolean ignoreValue(double value) {
        if (endpoint.has("ignored_values")) {
            JsonArray ignoredValues = endpoint.getAsJsonArray("ignored_values");
            for (JsonElement element: ignoredValues) {
                try {
                    if (element.getAsDouble() == value)
                        return true;
                } catch(ClassCastException ex) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * sType must name a ReportItemType constant in any case. Otherwise valueOf throws
     * IllegalArgumentException.
     */
    private void processAndReportSelectorMetric(int i, String metricName, String sType, Object fExprV, JsonObject tExprV, JsonArray baseTags) throws Exception {
        Object[] valueUnit = readValueUnit(getValue(fExprV, i));

        JsonArray tags = generateTags(baseTags, tExprV, i);

        if (valueUnit[1] != null) {
            // The unit found by readValueUnit is reported as a tag, for example "unit:ms".
            tags.add("unit:"+valueUnit[1]);
        }
        if (ignoreValue((Double)valueUnit[0])) {
            logger.debug(String.format("Ignoring: %s value: %s type: %f with tags: %s", metricName, sType, valueUnit[0], tags.toString()));
        } else {
            logger.debug(String.format("Reporting: %s type: %s value: %f with tags: %s", metricName, sType, valueUnit[0], tags.toString()));
            context.getReporter().report(
                metricName,
                ReportItemType.valueOf(sType.toUpperCase()),
                ((Double)valueUnit[0]).doubleValue(),
                gson.fromJson(tags, new TypeToken<ArrayList<String>>(){}.getType())
            );
        }
    }

    private void processAndReportSelector(JsonObject selector) throws Exception {
        try {

            String sExprS = null;
            if (selector.has("expr_str")) {
                sExprS = selector.get("expr_str").getAsString();
            }
            JsonArray sExprV = (JsonArray)jpParser.getList(sExprS, jsonResponse.getData());

            String fExprS = null;
            if (selector.has("field_expr_str")) {
                fExprS = selector.get("field_expr_str").getAsString();
            }
            Object fExprV; 
            // Without field_expr_str, every item reports 1.0.
            if (fExprS == null) {
                fExprV = "1.0";
            }
            else {
                fExprV = jpParser.getList(fExprS, jsonResponse.getData());
                // A field expression that matches nothing is used as literal text, so "42" reports
                // 42 for every item.
                if (((JsonArray)fExprV).size() == 0) {
                    fExprV = fExprS;
                }
            }

            JsonObject tExprV = readTagsExprValues(selector);

            JsonArray baseTags = generateBaseTags();
            int nItems = calcNItems(sExprV, fExprV);
            String selectorKey;
            String selectorValue;
            for (int i=0; i<nItems; i++) {

                // Each item uses the metrics entry named after its selector value, matched
                // case-insensitively, and falls back to DEFAULT. Items past the end of sExprV get
                // "" and so fall back to DEFAULT.
                selectorKey = "DEFAULT";
                selectorValue = sExprV.size() > i ? sExprV.get(i).getAsString(): "";

                for (String key : selector.getAsJsonObject("metrics").keySet()) {
                    if (key.toLowerCase().equals(selectorValue.toLowerCase())) {
                        selectorKey = key;
                    }
                }

                if (jsonObjectContains(selector.getAsJsonObject("metrics"), selectorKey)) {
                    processAndReportSelectorMetric(
                        i,
                        this.name + "." + selector.getAsJsonObject("metrics").get(selectorKey).getAsString(),
                        selector.get("type").getAsString(),
                        fExprV,
                        tExprV,
                        baseTags
                    );
                } else {
                    logger.warn(String.format("The key %s isn't defined. The metrics list is: %s", selectorKey, selector.get("metrics").toString()));
                }
            }
        } catch (PathNotFoundException ex) {
            logger.debug(String.format("No matching data for the selector %s", selector.toString()));
        }

    }

    /** Public executor for the current MetricGenerator instance. */
    @Override
    public void execute() throws Exception {
        logger.debug("execute() START");
        try {
            if (this.endpoint.has("selectors")) {
                for(JsonElement selector: this.endpoint.get("selectors").getAsJsonArray()) {
                    processAndReportSelector((JsonObject) selector);
                }
            }
        }
        catch (Exception ex) {
            // Any failure stops the remaining selectors of this endpoint. It is rewrapped with the
            // endpoint url and name, and the original exception is not attached as a cause.
            throw new Exception(String.format("Failed processing endpoint: %s, metric: %s: Error while processing the endpoint: %s. Exception type: %s", endpoint.get("url"), name, ex.getMessage(), ex.getClass().getName()));
        }
        logger.debug("execute() END");
    }
}
