// Stand-in for the GraphQL engine library: builds the engine of one DataGraph.
package com.garletia.apiquery;

import com.garletia.apiquery.core.datagraph.model.DataGraph;
import com.garletia.apiquery.graphql.config.RuntimeConfig;

import scala.compat.java8.FutureConverters;
import scala.concurrent.Future;

public class JVMGraphQLEngine {

    private JVMGraphQLEngine() {
    }

    /** The DataGraph may still be loading; if it fails, each call on the engine fails with its error. */
    public static GraphQLEngine create(Future<DataGraph> dataGraph, RuntimeConfig config, ServiceSources serviceSources) {
        return new GraphQLEngine(FutureConverters.toJava(dataGraph).thenApply(DataGraph::getSchema),
                serviceSources, config.getHttpRequestExecutor());
    }
}
