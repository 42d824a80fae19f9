/*
 * Walks a tree of endpoint configs, one task per node, on a shared pool. Each task fixes its URL
 * and dotted metric name when built, adds values from any extra attribute endpoints to its
 * key-value map, then calls its reader until it returns null. For each response it first submits
 * child tasks and then generates metrics. A child config with parent_root gets one task per
 * matching array item at that path, each carrying a copy of this task's map plus values read from
 * the item; a child without it gets one task with a plain copy. URL values come from the config,
 * the timestamps, literals or {key} lookups in that map.
 */
package com.qualeria.readers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.qualeria.readers.parsing.JsonPathParser;
import com.qualeria.readers.remote.JsonResponse;
import com.qualeria.readers.remote.http.HttpCaller;
import com.jayway.jsonpath.PathNotFoundException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads one endpoint, submits one task per matching child endpoint to the shared pool, then
 * generates metrics. counterLock tracks outstanding tasks: each submit is preceded by one increase,
 * and each run ends with one decrease.
 */
public class EndpointRecursiveAction implements Runnable {

    static final Logger logger = LogManager.getLogger(EndpointRecursiveAction.class);

    private IRemoteMetricReaderContext context;
    private String url;
    private String name;

    private JsonObject endpoint;

    /**
     * Values from ancestor tasks, looked up by {key} params; may be null for a root task.
     * readExtraData can replace it with a new map and adds entries to it, and since that runs
     * before children are built, those entries reach both the children's copies and the
     * MetricGenerator.
     */
    private Map<String, String> parentData;
    private JsonPathParser jpParser;

    private ThreadPoolExecutor pool;

    private CounterLock counterLock;

    /**
     * Finds a brace pair such as {id}; with find() a match anywhere in a value counts, and
     * prepareParams then drops just the first and last characters of the whole value to get the
     * key.
     */
    static final String RE_CURLY_BRACES_KEYS = "\\{[^\\}]*?\\}";

    /**
     * URL and name are computed here, so a bad config makes genBaseUrl throw
     * IllegalArgumentException before the task is counted or submitted.
     */
    public EndpointRecursiveAction(IRemoteMetricReaderContext context,
                                   ThreadPoolExecutor pool,
                                   CounterLock counterLock,
                                   String baseName,
                                   String baseUrl, 
                                   JsonObject endpoint,
                                   Map<String, String> parentData) {
        this.context = context;
        this.pool = pool;
        this.counterLock = counterLock;
        this.endpoint = endpoint;
        this.parentData = parentData;
        this.url = genBaseUrl(context, baseUrl, endpoint, parentData);
        this.name = genBaseName(baseName, endpoint);
        this.jpParser = new JsonPathParser();
    }

    public Map<String, String> getParentData() {
        return parentData;
    }

    /**
     * Returns true when the child must be skipped, and false when the child has no only_for. It
     * skips when the value at onlyForExpr is missing, null, an object, or differs, as a string,
     * from the configured only_for value.
     */
    private boolean checkOnlyFor(JsonObject child,
            Map.Entry<String, JsonElement> onlyForEntry,
            String onlyForExpr,
            JsonElement data) {
        if (child.has("only_for")) {
            JsonElement onlyForValue;
            try {
                // onlyForExpr is evaluated against data, which is either one parent_root item or
                // the whole response, depending on the caller.
                onlyForValue = (JsonElement) jpParser.getOne(onlyForExpr, data);
            } catch (PathNotFoundException ex) {
                return true;
            }

            if (onlyForValue.isJsonNull() || onlyForValue.isJsonObject()) {
                return true;
            }

            // Compared as strings, so a JSON number 5 matches a configured "5".
            if (!Objects.equals(onlyForValue.getAsString(), onlyForEntry.getValue().getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Submits subtasks for this endpoint's endpoints array from one response and returns without
     * waiting for them, so their completion is tracked only through counterLock.
     */
    private void executeChildEndpoints(JsonResponse jsonResponse) throws Exception {
        
        // preliminary: is there some subChild to run?
        if (!this.endpoint.has("endpoints")) {
            return;
        }

        try {
            for (JsonElement jsonElement : this.endpoint.getAsJsonArray("endpoints")) {
                JsonObject child = (JsonObject) jsonElement;

                // first only_for entry, used to filter which children run
                Map.Entry<String, JsonElement> onlyForEntry = null;
                if (child.has("only_for")) {
                    JsonObject onlyForConf = child.get("only_for").getAsJsonObject();
                    // An only_for object with no entries makes get() throw, which reaches the
                    // outer catch and stops the loop for all remaining children.
                    onlyForEntry = onlyForConf.entrySet().stream().findFirst().get();
                }

                if (child.has("parent_root")) {
                    // We first extract the list of responses to iterate over
                    try {
                        // parent_root is evaluated on the whole response, and the cast requires
                        // the result to be a JSON array.
                        JsonArray iterator = (JsonArray) jpParser.getList(
                                child.get("parent_root").getAsString(),
                                jsonResponse.getData());

                        // The only_for key is written from the response root, so its parent_root
                        // prefix is swapped for "$" to make it relative to the item; e.g.
                        // parent_root "$.items[*]" and key "$.items[*].type" give "$.type".
                        for (Object item : iterator) {
                            // skip items not matching only_for
                            if (child.has("only_for") && checkOnlyFor(
                                child,
                                onlyForEntry,
                                onlyForEntry.getKey().replace(child.get("parent_root").getAsString(), "$"),
                                (JsonElement) item)) {
                                continue;
                            }

                            // A fresh map per item, so sibling subtasks never share or overwrite
                            // each other's data.
                            Map<String, String> childParentData = new HashMap<String, String>();

                            // first copies the current parentData
                            if (this.parentData != null)
                                childParentData.putAll(this.parentData);

                            // adding new keys to parentData if new is present
                            try {
                                if (child.has("parent_data")) {
                                    for (Map.Entry<String, JsonElement> entry : child.get("parent_data").getAsJsonObject()
                                        .entrySet()) {
                                        // Each parent_data value is a path read relative to the
                                        // item, and its string form replaces any inherited key of
                                        // the same name; e.g. {"id": "$.id"} with item {"id": 7}
                                        // stores id = "7".
                                        JsonElement element = (JsonElement) jpParser.getOne(entry.getValue().getAsString(),
                                                item);
                                        childParentData.put(entry.getKey(), element.getAsString());
                                    }
                                }
                            } catch (PathNotFoundException ex) {
                                // An item without a parent_data path is skipped alone.
                                logger.debug(String.format("Item skipped for %s %s", this.url, ex.getMessage()));
                                continue;
                            }

                            // The child's base name and URL are this task's own, so with no
                            // host_key the child URL is this URL plus the child's url part.
                            EndpointRecursiveAction subtask = new EndpointRecursiveAction(
                                this.context,
                                this.pool,
                                this.counterLock,
                                this.name,
                                this.url,
                                child,
                                childParentData);

                            // The count is raised before submit, so it already covers the subtask
                            // before the subtask can run and call decrease.
                            this.counterLock.increase();
                            this.pool.submit(subtask);
                        }

                    } catch (PathNotFoundException ex) {
                        // Reached when parent_root itself is absent from the response; only this
                        // child config is skipped and the loop moves on to the next one.
                        logger.debug(String.format("Empty response, no children to run for %s %s", this.url,
                                ex.getMessage()));
                    }

                    // no parent_root in child
                } else {

                    // skip the child if the response doesn't match only_for
                    if (child.has("only_for") && checkOnlyFor(
                                    child,
                                    onlyForEntry,
                                    onlyForEntry.getKey(),
                                    (JsonElement) jsonResponse.getData())) {
                        // Without parent_root, only_for is evaluated on the whole response with
                        // its key unchanged.
                        continue;
                    }

                    Map<String, String> childParentData = new HashMap<String, String>();

                    // first copies the current parentData
                    if (this.parentData != null)
                        childParentData.putAll(this.parentData);

                    EndpointRecursiveAction subtask = new EndpointRecursiveAction(
                        this.context,
                        this.pool,
                        this.counterLock,
                        this.name,
                        this.url,
                        child,
                        childParentData);

                    // Same order as above: the count must cover the subtask before it can finish
                    // and decrease.
                    this.counterLock.increase();
                    this.pool.submit(subtask);
                }
            }
        } catch (Exception ex) {
            // Any failure, including a bad child URL, ends the loop; subtasks already submitted
            // keep running, and run() logs this message, skips metrics for this response and reads
            // no further responses.
            String message = "Failed running child endpoints for %s. Reasong: %s";
            throw new Exception(String.format(message, url, ex.getMessage()));
        }
    }

    /**
     * Resolves a param by its first character: "%" yields a timestamp (a value containing "prev"
     * wins over "current", and one with neither yields ""), "&" yields the rest as a literal, e.g.
     * "&json" gives "json", and anything else is a config key. A key absent from the config makes
     * get return null and the call throw.
     */
    private static String evaluateParam(
        IRemoteMetricReaderContext context,
        String value) {
        if (value.startsWith("%")) {
            if (value.contains("prev"))
                return context.getPrevTs();
            if (value.contains("current"))
                return context.getCurrentTs();
        } else if (value.startsWith("&")) {
            return value.substring(1);
        } else {
            return context.getConfig().get(value).getAsString();
        }
        return "";
    }

    /**
     * Builds name-to-value params from the endpoint's configParamsKey object, or an empty map when
     * it is absent. A braced value such as "{id}" becomes parentData's entry for id, or null if
     * that key is missing; when parentData is null the same value goes through evaluateParam and
     * is read as a config key.
     */
    public static Map<String, String> prepareParams(
        IRemoteMetricReaderContext context,
        JsonObject endpoint, String configParamsKey, Map<String, String> parentData) {
        Map<String, String> params = new HashMap<String, String>();
        if (endpoint.has(configParamsKey)) {
            for (Map.Entry<String, JsonElement> entry : endpoint.get(configParamsKey).getAsJsonObject().entrySet()) {
                String value = entry.getValue().getAsString();
                if (Objects.nonNull(parentData) &&
                        Pattern.compile(RE_CURLY_BRACES_KEYS)
                                .matcher(value)
                                .find()) {
                    params.put(entry.getKey(), parentData.get(value.substring(1, value.length() - 1)));
                } else {
                    params.put(entry.getKey(), evaluateParam(context, value));
                }
            }
        }
        return params;
    }

    /**
     * Chooses a base (the hosts entry named by host_key, else the given url) and appends the
     * endpoint's url template as filled by fillUriParams with uri_params. Any failure, such as a
     * missing url field or an unknown host_key, is rethrown as IllegalArgumentException naming the
     * original exception class.
     */
    public static String genBaseUrl(IRemoteMetricReaderContext context,
                                    String url,
                                    JsonObject endpoint,
                                    Map<String, String> parentData) 
    throws IllegalArgumentException {

        String debug_log = String.format(
                "genBaseUrl() url=%s, endpoint['url']=%s, endpoint['uri_params']=%s, endpoint['host_key']=%s, parent_data=%s",
                url,
                endpoint.has("url") ? endpoint.get("url").getAsString() : "null",
                endpoint.has("uri_params") ? endpoint.get("uri_params").toString() : "null",
                endpoint.has("host_key") ? endpoint.get("host_key").getAsString() : "null",
                (parentData != null) ? parentData.toString(): "null");
    
        logger.debug(debug_log);

        String baseUrl = null;
        try {
            
            // the endpoint's host_key takes precedence over the given base url
            if(endpoint.has("host_key")){
                baseUrl = context.getConfig().get("hosts")
                    .getAsJsonObject().get(endpoint.get("host_key").getAsString())
                    .getAsString();
            }
            else {
                baseUrl = url;
            }

            baseUrl = baseUrl + HttpCaller.fillUriParams(
                endpoint.get("url").getAsString(),
                prepareParams(context, endpoint, "uri_params", parentData));
                        
        } catch (Exception ex) {
            String message = String.format("Error generating the base url %s: %s %s",
                    url,
                    ex.getClass(),
                    ex.getMessage());

            throw new IllegalArgumentException(message);
        }
        return baseUrl;
    }

    /**
     * api_name wins over ep_name; e.g. metric "app" with api_name "users" gives "app.users", and
     * with neither field the name stays "app".
     */
    public static String genBaseName(String metric, JsonObject endpoint) {
        String debug_log = String.format(
                "genBaseName() metric=%s, endpoint['api_name']=%s, endpoint['ep_name']=%s, ",
                metric,
                endpoint.has("api_name") ? endpoint.get("api_name").getAsString() : "null",
                endpoint.has("ep_name") ? endpoint.get("ep_name").getAsString() : "null");

        logger.debug(debug_log);

        String baseName = null;
        if (endpoint.has("api_name")) {
            baseName = String.join(".", metric, endpoint.get("api_name").getAsString());
        } else if (endpoint.has("ep_name")) {
            baseName = String.join(".", metric, endpoint.get("ep_name").getAsString());
        } else {
            baseName = metric;
        }

        return baseName;
    }

    /**
     * Overridable reader factory; readExtraData also uses it, with each extra endpoint's own URL
     * and config.
     */
    protected EndpointReader getEndpointReader(String endpointUrl, JsonObject endpointConfig, Map<String, String> endpointParentData) {
        return new EndpointReader(context, endpointUrl, endpointConfig, endpointParentData);
    }

    /**
     * Passes the field parentData, so entries added by readExtraData are visible to the generator.
     */
    protected MetricGenerator getMetricGenerator(JsonResponse jsonResponse) {
        return new MetricGenerator(context, name, endpoint, jsonResponse, parentData);
    }

    /**
     * Fetches each extra_metric_attributes endpoint from the default host, not this task's URL,
     * and copies the values at its keys paths into parentData. Since all extras write into one
     * map, a later extra can use {key} params filled by an earlier one. A failing extra is logged,
     * its remaining keys are skipped, and the other extras still run.
     */
    protected void readExtraData() throws Exception {
        if (endpoint.has("extra_metric_attributes")) {
            JsonArray extraEndpoints = endpoint.getAsJsonArray("extra_metric_attributes");
            if (Objects.isNull(parentData)) {
                parentData = new HashMap<>();
            }
            for (JsonElement extraEndpoint : extraEndpoints) {
                try {
                    String extraUrl = genBaseUrl(context, context.getDefaultHost(), (JsonObject) extraEndpoint, parentData);
                    EndpointReader extraEndpointReader = getEndpointReader(
                        extraUrl,
                        (JsonObject) extraEndpoint,
                        parentData);
                    JsonResponse extraJsonResponse = extraEndpointReader.execute();
                    for (Map.Entry<String, JsonElement> entry : ((JsonObject) extraEndpoint).getAsJsonObject("keys").entrySet()) {
                        String value = ((JsonElement) jpParser.getOne(entry.getValue().getAsString(), extraJsonResponse.getData())).getAsString();
                        parentData.put(entry.getKey(), value);
                    }
                } catch (Exception ex) {
                    String message = String.format("The extra metric attributes couldn't be retrieved for %s. Reason: %s. Continuing without them.",
                                                   ((JsonObject) extraEndpoint).get("url"), ex.getMessage());
                    logger.error(message);
                }
            }
        }
    }

    @Override
    public void run() {
        // reading the current endpoint and its subtrees
        JsonResponse jsonResponse;
        try {
            EndpointReader endpointReader = getEndpointReader(this.url, this.endpoint, this.parentData);
            // Runs once before the loop, so extra attributes are fetched once per task, not once
            // per response.
            readExtraData();
            // The reader may return several responses before null; each gets its own children and
            // metrics, with children submitted first.
            while (true) {
                jsonResponse = endpointReader.execute();
                if (jsonResponse == null) {
                    break;
                }

                // then run the children
                this.executeChildEndpoints(jsonResponse);

                // and finally generate metrics
                MetricGenerator metricGenerator = getMetricGenerator(jsonResponse);
                metricGenerator.execute();
            }
        } catch (Exception ex) {
            // Every Exception ends up here, so decrease is reached once per task after any
            // Exception.
            logger.error(ex.getMessage());
        }

        // finally release the countdown lock
        this.counterLock.decrease();
    }
}
