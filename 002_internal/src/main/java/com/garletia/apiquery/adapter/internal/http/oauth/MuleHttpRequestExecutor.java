package com.garletia.apiquery.adapter.internal.http.oauth;

import com.garletia.apiquery.http.HTTPRequest;
import com.garletia.apiquery.http.HTTPResponse;
import com.garletia.apiquery.http.HttpRequestExecutor;

import java.util.concurrent.CompletionStage;

import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * Sends the engine's own requests, such as the client-credentials token requests, with the Mule
 * HTTP client.
 */
public class MuleHttpRequestExecutor implements HttpRequestExecutor {

  private final HttpClient client;

  public MuleHttpRequestExecutor(HttpClient client) {
    this.client = client;
  }

  @Override
  public CompletionStage<HTTPResponse> execute(HTTPRequest request) {
    return send(request, HttpRequestOptions.builder().build());
  }

  /**
   * Converts the engine's request into a Mule request, sends it with the given options and converts
   * the Mule response back.
   */
  public CompletionStage<HTTPResponse> send(HTTPRequest request, HttpRequestOptions options) {
    HttpRequest muleRequest = HttpRequest.builder()
        .uri(request.getUrl())
        .method(request.getMethod())
        .headers(request.getHeaders())
        .entity(request.getBody() == null ? null : new ByteArrayHttpEntity(request.getBody()))
        .build();
    return client.sendAsync(muleRequest, options)
        .thenApply(response -> new HTTPResponse(response.getStatusCode(), response.getHeaders(),
            response.getEntity().getBytes()));
  }
}
