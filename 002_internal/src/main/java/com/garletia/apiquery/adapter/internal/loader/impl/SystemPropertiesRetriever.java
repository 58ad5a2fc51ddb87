package com.garletia.apiquery.adapter.internal.loader.impl;

import com.garletia.apiquery.adapter.internal.loader.PropertiesRetriever;

import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Reads JVM system properties. The returned map is a copy taken at the call.
 */
public class SystemPropertiesRetriever extends PropertiesRetriever {

  @Override
  public Map<String, String> getAllProperties() {
    Properties properties = System.getProperties();
    return properties.stringPropertyNames().stream()
        .collect(Collectors.toMap(name -> name, properties::getProperty));
  }

  @Override
  public String getProperty(String name) {
    return System.getProperty(name);
  }

}
