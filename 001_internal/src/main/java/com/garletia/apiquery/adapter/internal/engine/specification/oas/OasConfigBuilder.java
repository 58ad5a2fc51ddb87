/*
 * Derives vendor and format for an OpenAPI or Swagger document from its version field and file
 * extension. create reads the version with a JSON or YAML parser chosen by the extension, trims a
 * three-part version to major.minor, and sets vendor to OAS plus that version and format to
 * application/ plus the extension.
 */
package com.garletia.apiquery.adapter.internal.engine.specification.oas;

import com.garletia.apiquery.adapter.internal.GraphqladapterConfiguration;
import com.garletia.apiquery.adapter.internal.engine.specification.SpecConfig;
import com.garletia.apiquery.adapter.internal.utils.SemanticVersion;

import java.util.HashMap;

import org.json.JSONObject;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class OasConfigBuilder implements SpecConfig {

    private static final String SWAGGER = "swagger";
    private static final String OPENAPI = "openapi";

    /**
     * Must be exactly json or yaml; any other value, including yml, makes create throw.
     */
    private String extension;

    public OasConfigBuilder(String extension) {
        this.extension = extension;
    }

    @Override
    public GraphqladapterConfiguration create(String spec) {

        GraphqladapterConfiguration config = new GraphqladapterConfiguration();
        String version = getVersion(spec);
        // e.g. 3.0.1 becomes 3.0, giving vendor OAS 3.0 and, for a JSON file, format
        // application/json.
        version = SemanticVersion.removePatch(version);
        config.setApiVendor("OAS " + version);
        config.setApiFormat("application/" + extension);

        return config;
    }

    private String getVersion(String spec) {

        if (extension.equals("json")) {
            return getVersionFromJson(spec);
        }
        if (extension.equals("yaml")) {
            return getVersionFromYaml(spec);
        }
        throw new IllegalArgumentException("Unknown specification extension ");
    }

    private String getVersionFromJson(String spec) {

        JSONObject jsonSpec = new JSONObject(spec);
        // Swagger 2 documents carry a swagger key and OpenAPI 3 documents an openapi key; if
        // neither is present getString throws.
        String versionTag = jsonSpec.has(SWAGGER) ? SWAGGER : OPENAPI;
        return jsonSpec.getString(versionTag);
    }

    private String getVersionFromYaml(String spec) {

        DumperOptions options = new DumperOptions();
        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.SINGLE_QUOTED);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

        Yaml yaml = new Yaml(new SafeConstructor(), new Representer(), options);
        // The document must be a top-level mapping for this cast to succeed.
        HashMap<Object, Object> specMap = (HashMap) yaml.load(spec);

        String versionTag = specMap.containsKey(SWAGGER) ? SWAGGER : OPENAPI;
        // toString covers unquoted versions YAML reads as numbers, e.g. swagger: 2.0 loads as a
        // Double and prints as 2.0; a missing key gives null and a NullPointerException.
        return specMap.get(versionTag).toString();
    }
}
