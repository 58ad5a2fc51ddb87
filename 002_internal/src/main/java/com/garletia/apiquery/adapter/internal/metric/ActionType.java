/*
 * Lists the two actions a metric can describe; MetricsReporter writes the constant's name as the
 * "action" dimension.
 */
package com.garletia.apiquery.adapter.internal.metric;

public enum ActionType {
  EXECUTE,
  SCHEMA
}
