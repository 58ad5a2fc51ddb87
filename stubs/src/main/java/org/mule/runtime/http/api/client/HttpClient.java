// Stand-in for the Mule runtime API: an HTTP client, on the JDK's java.net.http client. The connection
// timeout comes from the socket properties, the response timeout from the request options, and a
// TLS context factory gives the client its SSLContext.
package org.mule.runtime.http.api.client;

import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

import java.net.URI;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class HttpClient {

    /** Headers that the JDK client sets itself and refuses from callers. */
    private static final Set<String> RESTRICTED = Set.of("connection", "content-length", "expect", "host", "upgrade");

    private final HttpClientConfiguration configuration;
    private java.net.http.HttpClient client;

    public HttpClient(HttpClientConfiguration configuration) {
        this.configuration = configuration;
    }

    public void start() {
        java.net.http.HttpClient.Builder builder = java.net.http.HttpClient.newBuilder();
        int connectionTimeout = configuration.getClientSocketProperties().getConnectionTimeout();
        if (connectionTimeout > 0) {
            builder.connectTimeout(Duration.ofMillis(connectionTimeout));
        }
        if (configuration.getTlsContextFactory() != null) {
            builder.sslContext(configuration.getTlsContextFactory().getSslContext());
        }
        client = builder.build();
    }

    public void stop() {
        client = null;
    }

    public CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options) {
        if (client == null) {
            throw new IllegalStateException("The HTTP client " + configuration.getName() + " is not started");
        }
        java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(URI.create(request.getUri()))
                .method(request.getMethod(), request.getEntity() == null ? java.net.http.HttpRequest.BodyPublishers.noBody()
                        : java.net.http.HttpRequest.BodyPublishers.ofByteArray(request.getEntity().getBytes()));
        if (options.getResponseTimeout() > 0) {
            builder.timeout(Duration.ofMillis(options.getResponseTimeout()));
        }
        request.getHeaders().forEach((name, value) -> {
            if (!RESTRICTED.contains(name.toLowerCase())) {
                builder.header(name, value);
            }
        });
        // Repeated response headers are joined with commas into one string per name, while Mule's
        // response keeps each value apart in a MultiMap.
        return client.sendAsync(builder.build(), BodyHandlers.ofByteArray())
                .thenApply(response -> new HttpResponse(response.statusCode(),
                        response.headers().map().entrySet().stream().collect(Collectors.toMap(
                                Map.Entry::getKey, e -> String.join(",", e.getValue()))),
                        new ByteArrayHttpEntity(response.body())));
    }
}
