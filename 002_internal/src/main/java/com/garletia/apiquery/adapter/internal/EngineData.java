/*
 * Pairs a pending DataGraph with its ServiceSources. The loader returns a list of these,
 * GraphQLEngines turns each into one engine, and a sourceKey is matched against the sources' ids.
 */
package com.garletia.apiquery.adapter.internal;

import com.garletia.apiquery.ServiceSources;
import com.garletia.apiquery.core.datagraph.model.DataGraph;

import scala.concurrent.Future;

public class EngineData {
    Future<DataGraph> dataGraph;
    ServiceSources serviceSources;

    public EngineData(Future<DataGraph> dataGraph, ServiceSources serviceSources) {
        this.dataGraph = dataGraph;
        this.serviceSources = serviceSources;
    }

    public Future<DataGraph> getDataGraph() {
        return dataGraph;
    }

    public ServiceSources getServiceSources() {
        return serviceSources;
    }
}
