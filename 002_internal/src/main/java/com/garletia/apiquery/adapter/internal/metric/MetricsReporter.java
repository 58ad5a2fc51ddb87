/*
 * Turns one source action into two metric maps and dispatches each as a Mule CustomNotification.
 * The first, "api_federation_outbound", also records the source key and app version. The second,
 * "user_federation_metrics", records only the action, the environment fields, the optional source
 * name and the caller's dimensions and facts. Both notifications share one action id.
 */
package com.garletia.apiquery.adapter.internal.metric;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.garletia.apiquery.adapter.internal.metric.MetricBuilder.Dimension;
import org.mule.runtime.api.notification.CustomNotification;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles metrics for source invocations and schema generations
 */
public class MetricsReporter {

  protected NotificationDispatcher notificationDispatcher;
  private final String envType;
  private final String masterOrgId;

  /**
   * Both dispatched notifications carry this id.
   */
  private static final int EVENT_ACTION_ID = 703591261;

  public MetricsReporter(NotificationDispatcher notificationDispatcher, String envType, String masterOrgId) {
    this.notificationDispatcher = notificationDispatcher;
    this.envType = envType;
    this.masterOrgId = masterOrgId;
  }

  public void report(String sourceKey, ActionType action, String apifAppVersion, List<MetricBuilder.Dimension> dimensions, List<MetricBuilder.Fact> facts,
                     Optional<String> sourceName) {
    // With no dispatcher, the call logs an error and drops both metrics instead of failing.
    if (notificationDispatcher == null) {
      LOGGER.error("notificationDispatcher not set for Metric reporter");
      return;
    }
    // A null key is recorded as "unknown_source", so the sourceId dimension always has a value.
    sourceKey = sourceKey == null ? "unknown_source" : sourceKey;
    MetricBuilder builder = new MetricBuilder().withName("api_federation_outbound")
        .withDimension(Dimension.build("sourceId", sourceKey))
        .withDimension(Dimension.build("action", action.name()))
        .withDimension(Dimension.build("apifAppVersion", apifAppVersion));

    MetricBuilder customerBuilder = new MetricBuilder().withName("user_federation_metrics")
        .withDimension(Dimension.build("action", action.name()));

    builder.withDimension(Dimension.build("envType", envType));
    customerBuilder.withDimension(Dimension.build("envType", envType));

    builder.withDimension(Dimension.build("masterOrgId", masterOrgId));
    customerBuilder.withDimension(Dimension.build("masterOrgId", masterOrgId));

    sourceName.ifPresent(value -> builder.withDimension(Dimension.build("sourceName", value)));
    sourceName.ifPresent(value -> customerBuilder.withDimension(Dimension.build("sourceName", value)));

    // The caller's dimensions are added after the built-in ones. A caller dimension named, for
    // example, "action" therefore overwrites the built-in value in both metrics.
    dimensions.forEach(customerBuilder::withDimension);
    facts.forEach(customerBuilder::withFact);

    // The same Dimension and Fact objects feed both builders, which is harmless because each
    // builder copies their values into its own maps.
    dimensions.forEach(builder::withDimension);
    facts.forEach(builder::withFact);
    Map<String, Object> metric = builder.build();
    Map<String, Object> customerMetrics = customerBuilder.build();
    // The internal metric is dispatched first, then the customer metric.
    notificationDispatcher.dispatch(new CustomNotification(metric, EVENT_ACTION_ID));
    notificationDispatcher.dispatch(new CustomNotification(customerMetrics, EVENT_ACTION_ID));
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(MetricsReporter.class);
}
