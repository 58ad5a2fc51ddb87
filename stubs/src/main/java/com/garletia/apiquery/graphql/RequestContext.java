// Stand-in for the GraphQL engine library: what one request brings besides its query.
package com.garletia.apiquery.graphql;

import java.util.Map;

public class RequestContext {

    private final String requestId;
    private final String correlationId;
    private final boolean tracing;
    private final Map<String, String> headers;

    private RequestContext(RequestContextBuilder builder) {
        this.requestId = builder.requestId;
        this.correlationId = builder.correlationId;
        this.tracing = builder.tracing;
        this.headers = builder.headers;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public boolean isTracing() {
        return tracing;
    }

    /** Headers that every source call of the request carries. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public static class RequestContextBuilder {
        private String requestId;
        private String correlationId;
        private boolean tracing;
        private Map<String, String> headers = Map.of();

        public RequestContextBuilder withRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public RequestContextBuilder withCorrelationId(String correlationId) {
            this.correlationId = correlationId;
            return this;
        }

        public RequestContextBuilder withTracing(boolean tracing) {
            this.tracing = tracing;
            return this;
        }

        public RequestContextBuilder withHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public RequestContext build() {
            return new RequestContext(this);
        }
    }
}
