/*
 * Abstract key/value source whose subclasses supply the raw lookups, getProperty and
 * getAllProperties. The final typed getters and getOptionalProperty are built only on getProperty,
 * so every subclass gets the same parsing and defaulting rules.
 */
package com.garletia.apiquery.adapter.internal.loader;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public abstract class PropertiesRetriever {

  public abstract Map<String, String> getAllProperties();

  public final boolean getBoolean(String key, Boolean dflt) {
    return getOrDefault(key, dflt, Boolean::valueOf);
  }

  public final float getFloat(String key, Float dflt) {
    return getOrDefault(key, dflt, Float::valueOf);
  }

  public final int getInteger(String key, Integer dflt) {
    return getOrDefault(key, dflt, Integer::valueOf);
  }

  public final Optional<String> getOptionalProperty(String name) {
    return Optional.ofNullable(this.getProperty(name));
  }

  public abstract String getProperty(String name);

  /**
   * Returns dflt when the key is missing or parsing throws, so for example "abc" read through
   * getInteger falls back to the default. Boolean.valueOf never throws, so any text other than
   * "true" in any case reads as false.
   */
  private <T> T getOrDefault(String key, T dflt, Function<String, T> f) {
    try {
      String value = getProperty(key);
      return value == null ? dflt : f.apply(value);
    } catch (Exception ex) {
      return dflt;
    }
  }
}
