// Stand-in for the GraphQL engine library: the remote model service, reduced to its base URI (the
// stand-in calls no model service).
package com.garletia.apiquery.core.datagraph;

public class ModelService {

    private final String baseUri;

    private ModelService(String baseUri) {
        this.baseUri = baseUri;
    }

    public static ModelService apply(String baseUri, scala.collection.immutable.List<?> headers) {
        return new ModelService(baseUri);
    }

    public String getBaseUri() {
        return baseUri;
    }
}
