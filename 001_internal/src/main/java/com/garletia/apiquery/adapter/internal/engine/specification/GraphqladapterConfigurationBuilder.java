/*
 * Picks a spec parser from the classifier read from exchange.json and returns a configuration with
 * vendor and format filled in but apiSpec left unset.
 */
package com.garletia.apiquery.adapter.internal.engine.specification;

import com.garletia.apiquery.adapter.internal.GraphqladapterConfiguration;
import com.garletia.apiquery.adapter.internal.engine.specification.oas.OasConfigBuilder;
import com.garletia.apiquery.adapter.internal.engine.specification.raml.RamlConfigBuilder;

public class GraphqladapterConfigurationBuilder {

    public static GraphqladapterConfiguration create(
            String classifier, String extension, String spec) {

        // Only the exact lowercase value oas selects the OAS path; any other classifier, such as
        // raml, is treated as RAML, and a null one throws here.
        if (classifier.equals("oas")) {
            OasConfigBuilder oasConfigBuilder = new OasConfigBuilder(extension);
            return oasConfigBuilder.create(spec);
        } else {
            RamlConfigBuilder ramlConfigBuilder = new RamlConfigBuilder();
            return ramlConfigBuilder.create(spec);
        }
    }
}
