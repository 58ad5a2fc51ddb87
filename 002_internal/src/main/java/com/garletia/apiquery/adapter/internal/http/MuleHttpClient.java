/*
 * Sends the engine's requests to sources with the Mule HTTP client, gated by a shared throttling
 * and reported as metrics. send passes the throttling a supplier that starts a chronometer and
 * delegates to MuleHttpRequestExecutor with the configured request options. The throttling keeps
 * its place until the returned stage completes. When a response arrives, one EXECUTE metric is
 * reported, with the status code as a dimension and the elapsed milliseconds as the responseTime
 * fact.
 */
package com.garletia.apiquery.adapter.internal.http;

import com.garletia.apiquery.adapter.internal.http.oauth.MuleHttpRequestExecutor;
import com.garletia.apiquery.adapter.internal.metric.ActionType;
import com.garletia.apiquery.adapter.internal.metric.Chronometer;
import com.garletia.apiquery.adapter.internal.metric.MetricBuilder.Dimension;
import com.garletia.apiquery.adapter.internal.metric.MetricBuilder.Fact;
import com.garletia.apiquery.adapter.internal.metric.MetricsReporter;
import com.garletia.apiquery.http.HTTPProtocolClient;
import com.garletia.apiquery.http.HTTPRequest;
import com.garletia.apiquery.http.HTTPResponse;

import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpRequestOptions;

/**
 * The engine's client for sources. Each request goes through the throttling, is sent with the Mule
 * HTTP client and the request options, and is reported as metrics once its response arrives.
 */
public class MuleHttpClient implements HTTPProtocolClient {

  private final MuleHttpRequestExecutor executor;
  private final MetricsReporter metricsReporter;
  private final ThrottlingFactory.Throttling throttling;
  private final String apifAppVersion;
  private final HttpRequestOptions httpOptions;

  public MuleHttpClient(HttpClient httpClient,
                        MetricsReporter metricsReporter,
                        ThrottlingFactory.Throttling throttling,
                        String apifAppVersion,
                        HttpRequestOptions httpOptions) {
    // The executor wraps the given client; send passes it httpOptions for each source request.
    this.executor = new MuleHttpRequestExecutor(httpClient);
    this.metricsReporter = metricsReporter;
    this.throttling = throttling;
    this.apifAppVersion = apifAppVersion;
    this.httpOptions = httpOptions;
  }

  @Override
  public CompletionStage<HTTPResponse> send(HTTPRequest request) {
    return throttling.run(() -> {
      // The chronometer starts inside the supplier, so time spent waiting for a throttling place
      // is not part of responseTime.
      Chronometer chronometer = Chronometer.create().start();
      return executor.send(request, httpOptions).whenComplete((response, error) -> {
        // A failed request has no response, so no metric is reported for it.
        if (response != null) {
          metricsReporter.report(request.getSourceId(), ActionType.EXECUTE, apifAppVersion,
              Collections.singletonList(Dimension.build("statusCode", String.valueOf(response.getStatus()))),
              Collections.singletonList(Fact.build("responseTime", (double) chronometer.getMilliseconds())),
              Optional.ofNullable(request.getSourceName()));
        }
      });
    });
  }
}
