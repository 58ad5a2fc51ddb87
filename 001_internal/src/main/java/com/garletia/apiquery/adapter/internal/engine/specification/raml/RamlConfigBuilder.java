/*
 * Reads the version from the #%RAML header and returns a configuration with vendor RAML plus that
 * version and format application/raml.
 */
package com.garletia.apiquery.adapter.internal.engine.specification.raml;

import com.garletia.apiquery.adapter.internal.GraphqladapterConfiguration;
import com.garletia.apiquery.adapter.internal.engine.specification.SpecConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.runtime.soap.api.exception.BadRequestException;

public class RamlConfigBuilder implements SpecConfig {

    /**
     * Captures a single-digit major.minor version, e.g. #%RAML 1.0 gives 1.0; with find it may
     * match anywhere, not only at the start.
     */
    private static String REGEX = "#%RAML (\\d\\.\\d)(.|\\n)*";

    @Override
    public GraphqladapterConfiguration create(String spec) {

        GraphqladapterConfiguration config = new GraphqladapterConfiguration();
        Pattern pattern = Pattern.compile(REGEX);
        // Only the first 1000 characters are searched, so the header must appear within them.
        Matcher matcher = pattern.matcher(spec.substring(0, Math.min(spec.length(), 1000)));

        if (matcher.find()) {
            config.setApiVendor("RAML " + matcher.group(1));
            config.setApiFormat("application/raml");
            return config;
        } else {
            // No header found means no configuration is returned.
            throw new BadRequestException("Vendor not found");
        }
    }
}
