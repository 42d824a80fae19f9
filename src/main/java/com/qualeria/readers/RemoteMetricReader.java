package com.qualeria.readers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A public class used to instantiate the current Remote Metric Library Object.
 * Class implements the integration between a metric context and an actual transport metric provider.
 * Remote metric reading functionality is performed by EndpointRecursiveAction instances that run on a pool
 * of threads.
 *
 * Following methods may be overridden by child implementations that integrates this library with
 * specific transport implementations.
 *
 * - getPool: A specific ThreadPoolExecutor child instance that decides how execution may take place.
 * - getCounterLock: A CounterLock instance used to wait until all the submitted endpoint actions
 *   have ended.
 */
public class RemoteMetricReader extends BaseRemoteMetricReader {
    static final Logger logger = LogManager.getLogger(RemoteMetricReader.class);

    private IRemoteMetricReaderContext context;

    @Override
    public IRemoteMetricReaderContext getContext() {
        return this.context;
    }

    /*  RemoteMetricReader(definition)
        Just a simple constructor to initialize the context.
    */
    public RemoteMetricReader(IRemoteMetricReaderContext remoteMetricReaderContext) {
        this.context = remoteMetricReaderContext;
    }

    /** Create a new ThreadPoolExecutor instance.
     * The threads should be loaded from configuration "threads" key on the MRL initialization script. */
    protected ThreadPoolExecutor getPool(int threads) {
        return (ThreadPoolExecutor)Executors.newFixedThreadPool(threads);
    }

    /** Create a new CounterLock instance to run the ThreadPoolExecutor. */
    protected CounterLock getCounterLock() {
        return new CounterLock();
    }

    /*  execute
        Submits one EndpointRecursiveAction per endpoint of every configured API to the thread pool,
        then waits up to 30 seconds for all of them to end before shutting the pool down.
     */
    @Override
    public void execute() throws EndpointReaderTimeoutException {
        logger.debug("execute() START");
        // The "threads" key is required in the config and fixes the pool size.
        ThreadPoolExecutor pool = getPool(context.getConfig().get("threads").getAsInt());
        CounterLock counterLock = getCounterLock();

        JsonObject api;
        JsonObject endpoint;
        /** base_name */
        String baseName;
        /** base_url */
        String baseUrl;
        for(JsonElement jsonElementApi: context.getApis()) {

            api = (JsonObject) jsonElementApi;

            baseName = EndpointRecursiveAction.genBaseName(this.context.getMetricPrefix(), api);
            baseUrl = EndpointRecursiveAction.genBaseUrl(this.context, this.context.getDefaultHost(), api, null);

            /** Endpoint entries fetching & execution */
            if (api.has("endpoints")) {
                for(JsonElement jsonElementEp: api.get("endpoints").getAsJsonArray()) {

                    endpoint = (JsonObject)jsonElementEp;
                    // The count is raised before submitting, so it already includes the action
                    // before the action can run.
                    counterLock.increase();
                    pool.submit(new EndpointRecursiveAction(
                            this.context, pool, counterLock, baseName, baseUrl, endpoint, null));
                }
            }
            
        }
        
        // This is one budget for all endpoints of all APIs together, not a per-endpoint limit.
        int timeout = 30;
        boolean end = counterLock.wait(timeout);

        if (!end) {
            // shutdownNow interrupts actions that are still running before the timeout is
            // reported.
            pool.shutdownNow();
            throw new EndpointReaderTimeoutException(String.format("Thread pool execution interrupted after %d seconds", timeout));
        }

        // Every counted action has ended by this point, so shutdown mainly stops idle workers. The
        // awaitTermination result is ignored.
        pool.shutdownNow();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt during the final wait is also reported as a timeout, with the 30-second
            // figure.
            throw new EndpointReaderTimeoutException(String.format("Thread pool execution interrupted after %d seconds", timeout));
        }

        
        logger.debug("execute() END");
    }
}
