// Stand-in for the GraphQL engine library: the engine's settings, by property name.
package com.garletia.apiquery.utils;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class LibConfig {

    public static final String PREFIX = "com.garletia.apiquery.graphql";
    public static final String TIMEOUT = PREFIX + ".timeout";

    private final Map<String, String> properties = new HashMap<>();

    public static LibConfig create() {
        return new LibConfig();
    }

    public LibConfig addProperty(String name, String value) {
        properties.put(name, value);
        return this;
    }

    /** Adds the system properties whose names start with {@link #PREFIX}. */
    public LibConfig withSystemProperties() {
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith(PREFIX))
                .forEach(name -> properties.put(name, System.getProperty(name)));
        return this;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    /** Timeout of backend calls, from {@link #TIMEOUT} in milliseconds (30 seconds when unset). */
    public Duration getTimeout() {
        return Duration.ofMillis(Long.parseLong(properties.getOrDefault(TIMEOUT, "30000")));
    }
}
