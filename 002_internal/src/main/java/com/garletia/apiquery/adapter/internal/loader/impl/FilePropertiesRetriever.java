/*
 * Loads a Java properties file once, at construction. A null path skips loading, and an unreadable
 * file logs a warning, so lookups then find nothing instead of failing.
 */
package com.garletia.apiquery.adapter.internal.loader.impl;

import com.garletia.apiquery.adapter.internal.loader.PropertiesRetriever;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePropertiesRetriever extends PropertiesRetriever {

  private static final Logger LOGGER = LoggerFactory.getLogger(FilePropertiesRetriever.class);

  private final Properties properties = new Properties();

  public FilePropertiesRetriever(final String file) {
    if (file != null) {
      // Properties.load on a byte stream reads the file as ISO-8859-1.
      try (InputStream resource = Files.newInputStream(Paths.get(file))) {
        properties.load(resource);
      } catch (IOException ex) {
        LOGGER.warn("Can not load resource '" + file + "'", ex);
      }
    }
  }

  @Override
  public Map<String, String> getAllProperties() {
    // Copies the entries into a new map on each call, casting keys and values to String.
    return properties.entrySet().stream()
                     .collect(Collectors.toMap(e -> (String)e.getKey(),
                                               e -> (String)e.getValue()));
  }

  @Override
  public String getProperty(String name) {
    return properties.getProperty(name);
  }

}
