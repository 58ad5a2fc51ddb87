// Stand-in for the GraphQL engine library: a request that the engine sends, naming its source.
package com.garletia.apiquery.http;

import java.util.Map;

public class HTTPRequest {

    private final String sourceId;
    private final String sourceName;
    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final byte[] body;

    public HTTPRequest(String sourceId, String sourceName, String method, String url,
                       Map<String, String> headers, byte[] body) {
        this.sourceId = sourceId;
        this.sourceName = sourceName;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    public String getSourceId() {
        return sourceId;
    }

    /** Null when the source has no name. */
    public String getSourceName() {
        return sourceName;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** Null for a request without a body. */
    public byte[] getBody() {
        return body;
    }
}
