// Stand-in for the Mule runtime API: an HTTP request.
package org.mule.runtime.http.api.domain.message.request;

import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;

import java.util.Map;

public class HttpRequest {

    private final String uri;
    private final String method;
    /**
     * One value per header name in this stub, whereas Mule's request keeps headers in a MultiMap
     * that allows several.
     */
    private final Map<String, String> headers;
    private final ByteArrayHttpEntity entity;

    private HttpRequest(Builder builder) {
        this.uri = builder.uri;
        this.method = builder.method;
        this.headers = builder.headers;
        this.entity = builder.entity;
    }

    public String getUri() {
        return uri;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** Null for a request without a body. */
    public ByteArrayHttpEntity getEntity() {
        return entity;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String uri;
        private String method = "GET";
        private Map<String, String> headers = Map.of();
        private ByteArrayHttpEntity entity;

        public Builder uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder entity(ByteArrayHttpEntity entity) {
            this.entity = entity;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
