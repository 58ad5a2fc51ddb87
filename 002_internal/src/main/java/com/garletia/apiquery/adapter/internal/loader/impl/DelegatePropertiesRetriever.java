package com.garletia.apiquery.adapter.internal.loader.impl;

import com.garletia.apiquery.adapter.internal.loader.PropertiesRetriever;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class DelegatePropertiesRetriever extends PropertiesRetriever {

  private final PropertiesRetriever[] retrievers;

  /**
   * Retrievers are consulted in the given order, and the first one with a non-null value wins.
   */
  public DelegatePropertiesRetriever(PropertiesRetriever... retrievers) {
    this.retrievers = retrievers;
  }

  @Override
  public Map<String, String> getAllProperties() {
    // On duplicate keys later retrievers overwrite earlier ones, which is the opposite of the
    // first-wins order in getProperty.
    return Stream.of(this.retrievers)
        .collect(HashMap::new, (m, r) -> m.putAll(r.getAllProperties()), HashMap::putAll);
  }

  @Override
  public String getProperty(String name) {
    return Stream.of(this.retrievers)
        .filter(r -> r.getProperty(name) != null)
        .findFirst()
        .map(r -> r.getProperty(name))
        .orElse(null);
  }

}
