/*
 * Builds one metric as nested maps: a top-level map holds the name, a "dimensions" map and a
 * "facts" map. Callers chain withName, withDimension and withFact, then call build(). Dimension
 * and Fact are simple holders that the builder copies into map entries.
 */
package com.garletia.apiquery.adapter.internal.metric;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that builds metrics in the form of a java map with a name, dimensions and facts.
 */
public class MetricBuilder {

  private final Map<String, Object> dimensions = new HashMap<>();
  private final Map<String, Double> facts = new HashMap<>();
  /**
   * Holds live references to the dimensions and facts maps, so entries added later still appear
   * under their keys here.
   */
  private final Map<String, Object> metric = new HashMap<>();

  private static final String METRIC_NAME = "metric_name";
  private static final String DIMENSIONS_METRIC = "dimensions";
  private static final String FACTS_METRIC = "facts";
  private static final String VALUE = "value";
  private static final String COLLAPSIBLE = "collapsible";

  public MetricBuilder() {
    metric.put(DIMENSIONS_METRIC, dimensions);
    metric.put(FACTS_METRIC, facts);
  }


  /**
   * Returns the same map instance each time rather than a copy, so calling with* after build()
   * also changes a result that was already returned.
   */
  public Map<String, Object> build() {
    return metric;
  }

  /**
   * Each dimension becomes a nested map of value and collapsible under its name; a repeated name
   * replaces the earlier entry, so the last call wins.
   */
  public MetricBuilder withDimension(Dimension dimension) {
    Map<String, Object> dimensionMap = new HashMap<>();
    dimensionMap.put(VALUE, dimension.getValue());
    dimensionMap.put(COLLAPSIBLE, dimension.getCollapsible());
    dimensions.put(dimension.getDimensionName(), dimensionMap);
    return this;
  }

  public MetricBuilder withFact(Fact fact) {
    // A repeated fact name overwrites the earlier value, as with dimensions.
    facts.put(fact.getFactName(), fact.getValue());
    return this;
  }

  public MetricBuilder withName(String name) {
    metric.put(METRIC_NAME, name);
    return this;
  }

  public static class Dimension {

    /**
     * Defaults to false and Dimension.build never sets it, so built dimensions are non-collapsible
     * unless setCollapsible is called.
     */
    private boolean collapsible = false;
    private String dimensionName;
    private String value;

    public boolean getCollapsible() {
      return collapsible;
    }

    public void setCollapsible(boolean collapsible) {
      this.collapsible = collapsible;
    }

    public String getDimensionName() {
      return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
      this.dimensionName = dimensionName;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public static Dimension build(String name, String value) {
      Dimension dimension = new Dimension();
      dimension.setDimensionName(name);
      dimension.setValue(value);
      return dimension;
    }
  }

  public static class Fact {

    private String factName;
    private Double value;

    public String getFactName() {
      return factName;
    }

    public void setFactName(String factName) {
      this.factName = factName;
    }

    public Double getValue() {
      return value;
    }

    public void setValue(Double value) {
      this.value = value;
    }

    /**
     * Fills in only the name and value; a null value is stored as given.
     */
    public static Fact build(String name, Double value) {
      Fact fact = new Fact();
      fact.setFactName(name);
      fact.setValue(value);
      return fact;
    }
  }

}
