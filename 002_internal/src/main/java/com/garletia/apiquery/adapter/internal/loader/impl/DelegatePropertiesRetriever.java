/*
 * Chains several retrievers in constructor order. For each key, the first retriever with a
 * non-null value supplies it, both for single lookups and for the merged map.
 */
package com.garletia.apiquery.adapter.internal.loader.impl;

import com.garletia.apiquery.adapter.internal.loader.PropertiesRetriever;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class DelegatePropertiesRetriever extends PropertiesRetriever {

  private final PropertiesRetriever[] retrievers;

  public DelegatePropertiesRetriever(PropertiesRetriever... retrievers) {
    this.retrievers = retrievers;
  }

  @Override
  public Map<String, String> getAllProperties() {
    // On duplicate keys an earlier retriever's value is kept, the same first-wins order as in
    // getProperty.
    return Stream.of(this.retrievers)
        .collect(HashMap::new, (m, r) -> r.getAllProperties().forEach(m::putIfAbsent), HashMap::putAll);
  }

  @Override
  public String getProperty(String name) {
    // Calls getProperty twice on the matching retriever. With no retrievers, or no match, the
    // result is null.
    return Stream.of(this.retrievers)
        .filter(r -> r.getProperty(name) != null)
        .findFirst()
        .map(r -> r.getProperty(name))
        .orElse(null);
  }

}
