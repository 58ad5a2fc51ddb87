/*
 * Loads config.properties from the class path once, on construction, and serves single values or
 * every entry whose key starts with a prefix.
 */
package com.garletia.apiquery.adapter.internal.utils;

import com.ibm.icu.impl.ClassLoaderUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Configuration {

    private Properties props;

    public Configuration() throws IOException {
        // The resource must exist: a missing one gives a null stream, and load then throws.
        InputStream input = ClassLoaderUtil.getClassLoader().getResourceAsStream("config.properties");
        Properties properties = new Properties();
        try (input) {
            properties.load(input);
        }
        this.props = properties;
    }

    public String getProperty(String name) {
        return props.getProperty(name);
    }

    public Map<String, String> getProperties(String prefix) {
        Enumeration<?> enumeration = props.propertyNames();
        Map<String, String> map = new HashMap<>();
        while (enumeration.hasMoreElements()) {
            String s = (String) enumeration.nextElement();
            // An empty prefix matches every key.
            if (prefix.isEmpty() || s.startsWith(prefix)) {
                map.put(s, props.getProperty(s));
            }
        }
        return map;
    }
}
