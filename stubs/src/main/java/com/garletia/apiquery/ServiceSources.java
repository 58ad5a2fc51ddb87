// Stand-in for the GraphQL engine library: the sources of one engine.
package com.garletia.apiquery;

import java.util.List;
import java.util.stream.Collectors;

import scala.collection.JavaConverters;

public class ServiceSources {

    private final List<ServiceSource> sources;

    public ServiceSources(scala.collection.immutable.List<ServiceSource> sources) {
        this.sources = JavaConverters.seqAsJavaList(sources);
    }

    public List<String> getSourcesId() {
        return sources.stream().map(ServiceSource::sourceId).collect(Collectors.toList());
    }

    ServiceSource get(String sourceId) {
        return sources.stream().filter(s -> s.sourceId().equals(sourceId)).findFirst()
                .orElseThrow(() -> new IllegalStateException("Unknown source: " + sourceId));
    }
}
