// Stand-in for the Mule runtime API: creates HTTP clients.
package org.mule.runtime.http.api.client;

public interface HttpClientFactory {

    HttpClient create(HttpClientConfiguration configuration);
}
