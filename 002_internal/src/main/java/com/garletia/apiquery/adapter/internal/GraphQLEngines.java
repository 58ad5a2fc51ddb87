package com.garletia.apiquery.adapter.internal;

import com.garletia.apiquery.GraphQLEngine;
import com.garletia.apiquery.JVMGraphQLEngine;
import com.garletia.apiquery.adapter.internal.http.oauth.MuleHttpRequestExecutor;
import com.garletia.apiquery.adapter.internal.loader.DataGraphElementLoader;
import com.garletia.apiquery.graphql.GraphQLService;
import com.garletia.apiquery.graphql.RequestContext;
import com.garletia.apiquery.graphql.config.RuntimeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.compat.java8.OptionConverters;

/**
 * Holds one GraphQLEngine per loaded DataGraph and picks the one that serves a request's
 * sourceKey.
 */
class GraphQLEngines {

    private static final Logger LOGGER = LoggerFactory.getLogger(GraphQLEngines.class);

    /**
     * Looked up only in lowercase form, "x-tracing", in both headers and query parameters.
     */
    public static final String X_TRACING = "X-Tracing";

    private final List<GraphQLEngine> engines = new ArrayList<>();
    private final DataGraphElementLoader loader;

    GraphQLEngines(DataGraphElementLoader loader) {
        this.loader = loader;
    }

    /**
     * Add an engine to the engine list
     *
     * @param engine Engine to be added to the engine list
     */
    void addEngine(GraphQLEngine engine) {
        engines.add(engine);
    }

    /**
     * Get the API definition
     *
     * @param sourceKey The sourceKey specifies which API Source (In case multiple ones are defined) to use for this operation.
     * @param headers Http headers to pass to backend services.
     * @param queryParams Request query parameters present.
     * @param requestId Property that allows to recognize which specific transaction is being processed.
     * @param correlationId Property that allows to recognize which specific call is being processed.
     * @return The definition after transformation
     */
    CompletionStage<String> definition(String sourceKey,
                                       Map<String, String> headers,
                                       Map<String, String> queryParams,
                                       String requestId,
                                       String correlationId) {
        RequestContext requestContext = buildContext(headers, queryParams, requestId, correlationId);
        GraphQLEngine graphQLEngine = getEngineOrFail(sourceKey);
        return graphQLEngine.definitionAsJava(requestContext);
    }

    /**
     * Execute an operation on the given API
     *
     * @param graphQLQuery THe GraphQL query to be executed
     * @param operationName The operation name
     * @param sourceKey The sourceKey specifies which API Source (In case multiple ones are defined) to use for this operation.
     * @param variables Input values for the GraphQL variables.
     * @param headers Http headers to pass to backend services.
     * @param queryParams Request query parameters present.
     * @param requestId Property that allows to recognize which specific transaction is being processed.
     * @param correlationId Property that allows to recognize which specific call is being processed.
     * @param extensions Internal extensions parameters.
     * @return The result of executing the operation
     */
    CompletionStage<GraphQLService.GraphQLServiceResult> execute(
        String graphQLQuery,
        String operationName,
        String sourceKey,
        Map<String, Object> variables,
        Map<String, String> headers,
        Map<String, String> queryParams,
        String requestId,
        String correlationId,
        Map<String, Object> extensions) {
        
        RequestContext requestContext = buildContext(headers, queryParams, requestId, correlationId);
        LOGGER.debug("[RequestId: {}][CorrelationId: {}]", requestId, correlationId);
        // A null operationName becomes None for the engine.
        Option<String> operationNameOption = OptionConverters.toScala(Optional.ofNullable(operationName));

        return getEngineOrFail(sourceKey)
                .executeJVMAsJava(graphQLQuery, operationNameOption,
                    variables, extensions, requestContext);
    }

    /**
     * Load the engine configuration
     */
    void loadEngineConfig() {
        // Not idempotent: each call appends engines, so a second call duplicates every source and
        // lookups then fail with "More than one engine".
        List<EngineData> enginesData = loader.loadProperties();

        for (EngineData engineData : enginesData) {
            // Each engine gets a fresh RuntimeConfig, but all executors share the loader's single
            // default client, which may be null.
            RuntimeConfig runtimeConfig = RuntimeConfig.create().withSystemProperties();
            runtimeConfig.setHttpRequestExecutor(new MuleHttpRequestExecutor(loader.getDefaultClient()));

            GraphQLEngine engine = JVMGraphQLEngine.create(engineData.getDataGraph(), runtimeConfig, engineData.getServiceSources());
            addEngine(engine);
        }
    }

    /**
     * Get the GraphQL engine for the given source key or fail
     *
     * @param sourceKey The sourceKey specifies which API Source (In case multiple ones are defined) to use for this operation.
     * @return GraphQLEngine for the source key or fail
     */
    private GraphQLEngine getEngineOrFail(String sourceKey) {

        // Without a sourceKey exactly one engine must be loaded. Zero engines and several engines
        // both fail.
        if (sourceKey == null) {

            if (this.engines.size() > 1) {
                throw new IllegalStateException("More than one engine found for federation runtime.");
            }

            Optional<GraphQLEngine> federatedEngine = this.engines.stream().findFirst();

            if (federatedEngine.isPresent()) {
                return federatedEngine.get();
            }
            throw new IllegalStateException("No engine found for federation runtime. Call loadEngineConfig method first.");
        }

        // With a sourceKey, exactly one engine may list it among its source ids. A key served by
        // two engines is rejected rather than resolved to the first.
        List<GraphQLEngine> engines = this.engines.stream()
                .filter(e -> e.getServiceSources().getSourcesId().contains(sourceKey))
                .collect(Collectors.toList());

        if (engines.size() > 1) {
            throw new IllegalStateException("More than one engine found for sourceKey: " + sourceKey);
        }

        Optional<GraphQLEngine> engine = engines.stream().findFirst();
        if (engine.isPresent()) {
            return engine.get();
        }
        throw new IllegalStateException("API Query is not configured with a DataGraph. Call loadEngineConfig method first.");
    }

    /**
     * Build the request context
     *
     * @param headers Http headers to pass to backend services.
     * @param queryParams Request query parameters present.
     * @param requestId Property that allows to recognize which specific transaction is being processed.
     * @param correlationId Property that allows to recognize which specific call is being processed.
     * @return The request context
     */
    public static RequestContext buildContext(Map<String, String> headers,
                                              Map<String, String> queryParams,
                                              String requestId,
                                              String correlationId) {
        boolean tracing = false;
        // Only the exact lowercase key matches. Both headers and queryParams must be non-null.
        String value = headers.get(X_TRACING.toLowerCase());
        if (value != null)
            tracing = Boolean.parseBoolean(value);

        // Read after the header, so a query parameter overrides it. For example, header "true"
        // with query "false" turns tracing off. Any value other than "true" (case ignored) parses
        // as false.
        String paramValue = queryParams.get(X_TRACING.toLowerCase());
        if (paramValue != null)
            tracing = Boolean.parseBoolean(paramValue);

        // Remove trace from headers
        Map<String, String> headersMap = new HashMap<>();
        // The tracing header is dropped from the copy forwarded to backends, and the caller's map
        // is left unchanged.
        headers.entrySet().stream().filter(x -> !x.getKey().equals(X_TRACING.toLowerCase()))
            .forEach(entry -> headersMap.put(entry.getKey(), entry.getValue()));

        return new RequestContext.RequestContextBuilder()
            .withRequestId(requestId)
            .withCorrelationId(correlationId)
            .withTracing(tracing)
            .withHeaders(headersMap)
            .build();
    }
}
