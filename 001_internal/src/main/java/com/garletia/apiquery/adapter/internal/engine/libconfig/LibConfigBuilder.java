/*
 * Builds the library settings given to each new engine: every entry of config.properties whose key
 * starts with com.garletia.apiquery.graphql is added, then withSystemProperties is applied.
 */
package com.garletia.apiquery.adapter.internal.engine.libconfig;

import com.garletia.apiquery.adapter.internal.utils.Configuration;
import com.garletia.apiquery.utils.LibConfig;

import java.io.IOException;
import java.util.Map;

public class LibConfigBuilder {

    public static LibConfig create() throws IOException {
        LibConfig libConfig = LibConfig.create();
        Configuration config = new Configuration();
        // Keys keep their full prefixed names when passed to addProperty.
        Map<String, String> properties = config.getProperties("com.garletia.apiquery.graphql");
        properties.forEach(libConfig::addProperty);
        libConfig.withSystemProperties();
        return libConfig;
    }
}
