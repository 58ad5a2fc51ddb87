// Stand-in for the GraphQL engine library: the engine's own small client, on the JDK's HTTP client,
// for engines that are given none.
package com.garletia.apiquery;

import com.garletia.apiquery.http.HTTPProtocolClient;
import com.garletia.apiquery.http.HTTPRequest;
import com.garletia.apiquery.http.HTTPResponse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

class JdkHttpClient implements HTTPProtocolClient {

    private final HttpClient client = HttpClient.newHttpClient();
    private final Duration timeout;

    JdkHttpClient(Duration timeout) {
        this.timeout = timeout;
    }

    @Override
    public CompletionStage<HTTPResponse> send(HTTPRequest request) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(request.getUrl())).timeout(timeout)
                .method(request.getMethod(), request.getBody() == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(request.getBody()));
        request.getHeaders().forEach(builder::header);
        return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(response -> new HTTPResponse(response.statusCode(),
                        response.headers().map().entrySet().stream().collect(Collectors.toMap(
                                Map.Entry::getKey, e -> String.join(",", e.getValue()))),
                        response.body()));
    }
}
