// Stand-in for the Mule runtime API: an HTTP response.
package org.mule.runtime.http.api.domain.message.response;

import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;

import java.util.Map;

public class HttpResponse {

    private final int statusCode;
    /**
     * Comma-joined, one value per name, unlike Mule's MultiMap of headers.
     */
    private final Map<String, String> headers;
    private final ByteArrayHttpEntity entity;

    public HttpResponse(int statusCode, Map<String, String> headers, ByteArrayHttpEntity entity) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.entity = entity;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public ByteArrayHttpEntity getEntity() {
        return entity;
    }
}
