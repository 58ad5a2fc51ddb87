// Stand-in for the GraphQL engine library: settings of an engine built from a DataGraph, with the
// executor that sends the engine's own requests (client-credentials token requests).
package com.garletia.apiquery.graphql.config;

import com.garletia.apiquery.http.HttpRequestExecutor;
import com.garletia.apiquery.utils.LibConfig;

public class RuntimeConfig extends LibConfig {

    private HttpRequestExecutor httpRequestExecutor;

    public static RuntimeConfig create() {
        return new RuntimeConfig();
    }

    @Override
    public RuntimeConfig withSystemProperties() {
        super.withSystemProperties();
        return this;
    }

    public HttpRequestExecutor getHttpRequestExecutor() {
        return httpRequestExecutor;
    }

    public void setHttpRequestExecutor(HttpRequestExecutor httpRequestExecutor) {
        this.httpRequestExecutor = httpRequestExecutor;
    }
}
