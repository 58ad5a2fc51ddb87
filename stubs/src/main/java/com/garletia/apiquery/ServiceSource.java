// Stand-in for the GraphQL engine library: a source that the schema's fields are fetched from.
package com.garletia.apiquery;

import com.garletia.apiquery.http.HTTPProtocolClient;

import java.util.Map;

public class ServiceSource {

    private final String sourceId;
    private final String sourceName;
    private final String baseUri;
    private final Map<String, String> securityCredentials;
    private final HTTPProtocolClient client;

    ServiceSource(String sourceId, String sourceName, String baseUri,
                  Map<String, String> securityCredentials, HTTPProtocolClient client) {
        this.sourceId = sourceId;
        this.sourceName = sourceName;
        this.baseUri = baseUri;
        this.securityCredentials = securityCredentials;
        this.client = client;
    }

    public String sourceId() {
        return sourceId;
    }

    /** Null when the source has no name. */
    public String getSourceName() {
        return sourceName;
    }

    public String getBaseUri() {
        return baseUri;
    }

    /** username and password, or clientId, clientSecret and tokenUrl; empty for none. */
    public Map<String, String> getSecurityCredentials() {
        return securityCredentials;
    }

    public HTTPProtocolClient getClient() {
        return client;
    }
}
