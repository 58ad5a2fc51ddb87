/*
 * Reads properties straight from the process environment.
 */
package com.garletia.apiquery.adapter.internal.loader.impl;

import com.garletia.apiquery.adapter.internal.loader.PropertiesRetriever;

import java.util.Map;

public class EnvPropertiesRetriever extends PropertiesRetriever {

  @Override
  public Map<String, String> getAllProperties() {
    // System.getenv returns an unmodifiable map.
    return System.getenv();
  }

  @Override
  public String getProperty(String name) {
    return System.getenv(name);
  }

}
