/*
 * Tests the GraphQL adapter operations end to end against an in-process HTTP backend that echoes
 * each request back as JSON. Every operation reports through a CompletionCallback, which `call`
 * turns into a returned output or a rethrown exception. Specifications are packed into zip
 * archives with an exchange.json descriptor and loaded into the static engine. The engine is reset
 * before each test, so no test depends on the order in which tests run. The last tests check how
 * the configuration builder derives vendor and format from a specification, and how the library
 * configuration merges its properties file with system properties.
 */
package com.garletia.apiquery.adapter.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.apiquery.adapter.internal.engine.libconfig.LibConfigBuilder;
import com.garletia.apiquery.adapter.internal.engine.specification.GraphqladapterConfigurationBuilder;
import com.garletia.apiquery.adapter.internal.utils.Paths;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.soap.api.exception.BadRequestException;

class GraphqladapterOperationsTest {

    /**
     * Shared by every test: started once before all tests and stopped after the last one.
     */
    private static HttpServer backend;
    /**
     * Set only after the server starts, because binding to port 0 lets the system pick a free
     * port. The specifications built by the tests embed this URI.
     */
    private static String baseUri;
    private final GraphqladapterOperations operations = new GraphqladapterOperations();

    @TempDir
    Path dir;

    /** Answers every GET with what it received: path, query and the X-Caller header. */
    @BeforeAll
    static void startBackend() throws Exception {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            // Values are inserted without escaping, and String.format writes a missing query or
            // header as the text null. That is why the expected outputs contain "query":"null" and
            // "caller":"null".
            String body = String.format("{\"path\":\"%s\",\"query\":\"%s\",\"caller\":\"%s\"}",
                    exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
                    exchange.getRequestHeaders().getFirst("X-Caller"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length must be the byte count of the body; a wrong length would
            // truncate or stall the response.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        backend.start();
        baseUri = "http://127.0.0.1:" + backend.getAddress().getPort();
    }

    @AfterAll
    static void stopBackend() {
        backend.stop(0);
    }

    @BeforeEach
    void noEngine() {
        // The engine field is static, so an engine loaded by one test would otherwise still be
        // there in the next. Clearing it lets the not-configured and before-load tests see a fresh
        // state.
        GraphqladapterOperations.engine = null;
    }

    /**
     * Bridges a callback-style operation to a plain result: success completes the future with the
     * output, and error completes it exceptionally. The cause is then rethrown, so assertThrows
     * sees the operation's own exception type rather than ExecutionException. The 30-second bound
     * fails a test whose callback never fires instead of hanging it.
     */
    private static String call(Consumer<CompletionCallback<String, Void>> operation) throws Exception {
        CompletableFuture<String> output = new CompletableFuture<>();
        operation.accept(new CompletionCallback<String, Void>() {
            @Override
            public void success(Result<String, Void> result) {
                output.complete(result.getOutput());
            }

            @Override
            public void error(Throwable e) {
                output.completeExceptionally(e);
            }
        });
        try {
            return output.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Writes classifier.zip with two entries: the specification under its main file name, and
     * exchange.json naming that main file and the classifier. Returns the absolute path that
     * graphqlLoadFromZip takes.
     */
    private String zip(String classifier, String main, String spec) throws Exception {
        File zip = dir.resolve(classifier + ".zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Map.of rejects duplicate keys, so main must not itself be exchange.json.
            for (Map.Entry<String, String> entry : Map.of(main, spec, "exchange.json",
                    "{\"main\":\"" + main + "\",\"classifier\":\"" + classifier + "\"}").entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip.getAbsolutePath();
    }

    private String raml() {
        // Declares two GET resources under baseUri/v1, /users and /users/{id}. The tests expect
        // these to become the fields users and users_id.
        return "#%RAML 1.0\ntitle: Users\nbaseUri: " + baseUri + "/v1\n/users:\n  get:\n  /{id}:\n    get:\n";
    }

    private void loadRaml() throws Exception {
        String apiSpec = zip("raml", "api.raml", raml());
        // The load operation answers "configured" on success.
        assertEquals("configured", call(c -> operations.graphqlLoadFromZip(apiSpec, c)));
    }

    @Test
    void loadConfigBuildsTheEngineFromTheConfiguration() throws Exception {
        // An OAS 3.0.1 document whose server URL is backend/api. With it, pets_petId with petId p1
        // must reach /api/pets/p1.
        Path spec = Files.writeString(dir.resolve("api.json"), "{\"openapi\":\"3.0.1\",\"servers\":[{\"url\":\""
                + baseUri + "/api\"}],\"paths\":{\"/pets/{petId}\":{\"get\":{}}}}");
        GraphqladapterConfiguration config = new GraphqladapterConfiguration();
        config.setApiSpec(spec.toUri().toString());
        config.setApiVendor("OAS 3.0");
        config.setApiFormat("application/json");

        assertEquals("configured", call(c -> operations.graphqlLoadConfig(config, c)));
        // The echo shows the path parameter substituted into the path, with no query string and no
        // X-Caller header sent.
        assertEquals("{\"data\":{\"pets_petId\":{\"path\":\"/api/pets/p1\",\"query\":\"null\",\"caller\":\"null\"}}}",
                call(c -> operations.graphqlEvaluate("{ pets_petId(petId: \"p1\") }", c)));
    }

    @Test
    void loadFromZipCreatesItsDirectoryAndFindsTheVendor() throws Exception {
        // Removing the specification directory first proves the load creates it again and extracts
        // api.raml under projectPath.
        FileUtils.deleteDirectory(new File(Paths.specificationPath));
        loadRaml();
        assertTrue(new File(Paths.projectPath + "api.raml").exists());

        String yaml = "swagger: '2.0'\nhost: " + baseUri.substring(7) + "\nbasePath: /v2\npaths:\n  /pets:\n    get: {}\n";
        String apiSpec = zip("oas", "api.yaml", yaml);
        assertEquals("configured", call(c -> operations.graphqlLoadFromZip(apiSpec, c)));
        assertTrue(call(c -> operations.graphqlEvaluate("{ pets }", c)).contains("\"path\":\"/v2/pets\""));
    }

    @Test
    void loadFromZipAnswersASpecificationErrorThroughTheCallback() throws Exception {
        // Without a "#%RAML" header line no vendor can be derived, and the error comes back
        // through the callback as a BadRequestException.
        String noVersion = zip("raml", "api.raml", "title: Users\n/users:\n  get:\n");
        assertEquals("Vendor not found", assertThrows(BadRequestException.class,
                () -> call(c -> operations.graphqlLoadFromZip(noVersion, c))).getMessage());
        // A .txt main file has no known format, so the builder's IllegalArgumentException is
        // delivered instead.
        String unknown = zip("oas", "api.txt", "openapi: 3.0.0\n");
        assertThrows(IllegalArgumentException.class, () -> call(c -> operations.graphqlLoadFromZip(unknown, c)));
        // Neither failed load leaves an engine behind.
        assertEquals("false", call(operations::graphqlIsConfigured));
    }

    @Test
    void isConfiguredOnceAnEngineIsLoaded() throws Exception {
        assertEquals("false", call(operations::graphqlIsConfigured));
        loadRaml();
        assertEquals("true", call(operations::graphqlIsConfigured));
    }

    @Test
    void executeSendsHeadersAndQueryParametersToTheBackend() throws Exception {
        loadRaml();
        // The headers map becomes request headers and the query map is appended as a query string,
        // so the echo shows caller test and page=2. The id 7 fills {id}.
        assertEquals("{\"data\":{\"users_id\":{\"path\":\"/v1/users/7\",\"query\":\"page=2\",\"caller\":\"test\"}}}",
                call(c -> operations.graphqlExecute("{ users_id(id: \"7\") }",
                        Map.of("X-Caller", "test"), Map.of("page", "2"), c)));
    }

    @Test
    void evaluateRunsWithoutHeadersOrQueryParameters() throws Exception {
        loadRaml();
        assertEquals("{\"data\":{\"users\":{\"path\":\"/v1/users\",\"query\":\"null\",\"caller\":\"null\"}}}",
                call(c -> operations.graphqlEvaluate("{ users }", c)));
    }

    @Test
    void definitionIsTheSchemaOfTheGetResources() throws Exception {
        loadRaml();
        String definition = call(operations::graphqlDefinition);
        // Each GET resource becomes a field returning JSON, and each path parameter becomes a
        // String argument.
        assertTrue(definition.contains("users: JSON"), definition);
        assertTrue(definition.contains("users_id(id: String): JSON"), definition);
    }

    @Test
    void operationsBeforeAnyLoadAnswerAnError() {
        // With no engine loaded, evaluate delivers a NullPointerException through the callback.
        assertInstanceOf(NullPointerException.class,
                assertThrows(Exception.class, () -> call(c -> operations.graphqlEvaluate("{ users }", c))));
        assertThrows(Exception.class, () -> call(operations::graphqlDefinition));
    }

    @Test
    void oasVersionComesFromJsonOrYamlWithoutItsPatch() {
        // Only major and minor are kept, so "3.0.2" yields "OAS 3.0". The format comes from the
        // extension argument: json gives application/json and yaml gives application/yaml.
        GraphqladapterConfiguration json = GraphqladapterConfigurationBuilder.create("oas", "json", "{\"openapi\":\"3.0.2\"}");
        assertEquals("OAS 3.0", json.getApiVendor());
        assertEquals("application/json", json.getApiFormat());
        GraphqladapterConfiguration yaml = GraphqladapterConfigurationBuilder.create("oas", "yaml", "swagger: '2.0'\n");
        assertEquals("OAS 2.0", yaml.getApiVendor());
        assertEquals("application/yaml", yaml.getApiFormat());
        // The message is asserted exactly, including its trailing space.
        assertEquals("Unknown specification extension ", assertThrows(IllegalArgumentException.class,
                () -> GraphqladapterConfigurationBuilder.create("oas", "xml", "<x/>")).getMessage());
    }

    @Test
    void ramlVersionComesFromItsHeaderLine() {
        // The vendor is read from the "#%RAML 1.0" first line.
        GraphqladapterConfiguration raml = GraphqladapterConfigurationBuilder.create("raml", "raml", raml());
        assertEquals("RAML 1.0", raml.getApiVendor());
        assertEquals("application/raml", raml.getApiFormat());
        assertThrows(BadRequestException.class,
                () -> GraphqladapterConfigurationBuilder.create("raml", "raml", "title: none\n"));
    }

    @Test
    void libConfigGetsTheFileAndSystemProperties() throws Exception {
        // A key absent from the properties file shows that system properties are merged in. It is
        // cleared in finally so later tests never see it.
        System.setProperty("com.garletia.apiquery.graphql.extra", "on");
        try {
            // The timeout value 30000 comes from the library's own properties file.
            assertEquals("30000", LibConfigBuilder.create().getProperty("com.garletia.apiquery.graphql.timeout"));
            assertEquals("on", LibConfigBuilder.create().getProperty("com.garletia.apiquery.graphql.extra"));
        } finally {
            System.clearProperty("com.garletia.apiquery.graphql.extra");
        }
    }
}
