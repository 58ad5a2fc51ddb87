// Stand-in for the GraphQL engine library: a response to an HTTPRequest.
package com.garletia.apiquery.http;

import java.util.Map;
import java.util.TreeMap;

public class HTTPResponse {

    private final int status;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final byte[] body;

    public HTTPResponse(int status, Map<String, String> headers, byte[] body) {
        this.status = status;
        this.headers.putAll(headers);
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    /** The header's value, whatever the case of its name; null when absent. */
    public String getHeader(String name) {
        return headers.get(name);
    }

    public byte[] getBody() {
        return body;
    }
}
