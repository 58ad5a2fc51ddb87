// Stand-in for the GraphQL engine library: reads a REST API specification (RAML, or OAS 2 or 3, in
// JSON or YAML) and writes its GET resources as a schema on one source.
package com.garletia.apiquery;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.Yaml;

class RestSpecification {

    static final String SOURCE_ID = "api";

    private static final Pattern PARAMETER = Pattern.compile("\\{(\\w+)}");

    private final String sdl;
    private final String baseUri;

    private RestSpecification(String sdl, String baseUri) {
        this.sdl = sdl;
        this.baseUri = baseUri;
    }

    String getSdl() {
        return sdl;
    }

    String getBaseUri() {
        return baseUri;
    }

    /** apiSpec is a URL such as file:///... or a path; RAML when the vendor names it, else OAS. */
    @SuppressWarnings("unchecked")
    static RestSpecification read(String apiSpec, String apiVendor) throws IOException {
        Map<String, Object> spec;
        try (InputStream in = apiSpec.contains("://") ? new URL(apiSpec).openStream() : Files.newInputStream(Paths.get(apiSpec))) {
            spec = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Map<String, Object> resources = new LinkedHashMap<>();
        String baseUri;
        if (apiVendor != null && apiVendor.startsWith("RAML")) {
            baseUri = String.valueOf(spec.get("baseUri"));
            collectRamlResources(spec, "", resources);
        } else {
            if (spec.containsKey("servers")) {
                baseUri = String.valueOf(((List<Map<String, Object>>) spec.get("servers")).get(0).get("url"));
            } else {
                List<String> schemes = (List<String>) spec.getOrDefault("schemes", List.of("http"));
                baseUri = schemes.get(0) + "://" + spec.get("host") + spec.getOrDefault("basePath", "");
            }
            resources.putAll((Map<String, Object>) spec.getOrDefault("paths", Map.of()));
        }
        StringBuilder sdl = new StringBuilder("type Query {\n");
        resources.forEach((path, resource) -> {
            String name = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).map(s -> s.replaceAll("[{}]", ""))
                    .collect(Collectors.joining("_")).replaceAll("\\W", "_");
            if (resource instanceof Map && ((Map<?, ?>) resource).containsKey("get") && !name.isEmpty()) {
                List<String> arguments = new ArrayList<>();
                Matcher matcher = PARAMETER.matcher(path);
                while (matcher.find()) {
                    arguments.add(matcher.group(1) + ": String");
                }
                sdl.append("  ").append(name).append(arguments.isEmpty() ? "" : "(" + String.join(", ", arguments) + ")")
                        .append(": JSON @source(id: \"").append(SOURCE_ID).append("\", path: \"").append(path).append("\")\n");
            }
        });
        if (!sdl.toString().contains("@source")) {
            throw new IllegalArgumentException("The specification has no GET resources");
        }
        return new RestSpecification(sdl.append("}\n").toString(), baseUri);
    }

    /** RAML resources are the keys that start with a slash, nested ones joined to their parent. */
    @SuppressWarnings("unchecked")
    private static void collectRamlResources(Map<String, Object> node, String parent, Map<String, Object> resources) {
        node.forEach((key, value) -> {
            if (key.startsWith("/") && value instanceof Map) {
                resources.put(parent + key, value);
                collectRamlResources((Map<String, Object>) value, parent + key, resources);
            }
        });
    }
}
