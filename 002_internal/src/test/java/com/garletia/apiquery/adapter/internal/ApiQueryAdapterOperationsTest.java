/*
 * Tests the API Query adapter operations from start-up through to source calls. Each test writes
 * DataGraph system properties: chunked JSON items, optionally zipped and Base64-encoded, plus
 * credentials and trust or key stores. It signs these with a fresh RSA key whose public half is
 * injected into the configuration, then initialises the configuration by reflection. execute and
 * definition are then driven through callbacks against a local echo server, and the notifications
 * collected by the dispatcher are where the metrics are checked. The properties set by one test
 * are cleared after it. Other tests cover start-up refusals, TLS to a source named by a truststore
 * alias, and the inbound memory check.
 */
package com.garletia.apiquery.adapter.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.exception.TypedException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.notification.CustomNotification;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.http.api.HttpService;

class ApiQueryAdapterOperationsTest {

    /**
     * The prefix of every item id; the item name follows it. The start-up refusal test expects an
     * id outside this prefix to fail with "Could not extract source base uri from ANG URL".
     */
    private static final String ANG = "https://federation.graph.anypoint.garletia.com/v1/org/env/";
    /**
     * One key pair serves all tests: start signs with the private key, and the configuration
     * receives the public key as a Base64 field.
     */
    private static KeyPair signingKeys;
    private static HttpServer source;
    private static String sourceUri;

    private final ApiQueryAdapterOperations operations = new ApiQueryAdapterOperations();
    private final List<CustomNotification> notifications = new ArrayList<>();
    /**
     * A TreeMap keeps the keys sorted, so the signed text and the system properties come from the
     * same stable key order.
     */
    private final Map<String, String> properties = new TreeMap<>();

    /** Answers GETs with what it received, with a Cache-Control header; POST /token gives a token. */
    @BeforeAll
    static void startSource() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        signingKeys = generator.generateKeyPair();
        source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        source.createContext("/", exchange -> {
            // A POST acts as the token endpoint: it answers access_token tok only when the form
            // body holds the expected client credentials, and no otherwise. "Bearer tok" therefore
            // proves the right credentials were sent. A GET echoes its path, query, Authorization
            // and X-Caller.
            String body = exchange.getRequestMethod().equals("POST")
                    ? "{\"access_token\":\"" + (new String(exchange.getRequestBody().readAllBytes()).contains(
                            "grant_type=client_credentials&client_id=app&client_secret=s3") ? "tok" : "no") + "\"}"
                    : String.format("{\"path\":\"%s\",\"query\":\"%s\",\"auth\":\"%s\",\"caller\":\"%s\"}",
                            exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
                            exchange.getRequestHeaders().getFirst("Authorization"),
                            exchange.getRequestHeaders().getFirst("X-Caller"));
            // Every response carries max-age=60, which execute is expected to surface as the
            // cacheControl attribute.
            exchange.getResponseHeaders().add("Cache-Control", "max-age=60");
            // The length is the character count, which equals the byte count only because these
            // bodies are ASCII.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        source.start();
        sourceUri = "http://127.0.0.1:" + source.getAddress().getPort();
    }

    @AfterAll
    static void stopSource() {
        source.stop(0);
    }

    @AfterEach
    void clearProperties() {
        // Clears only the keys this test put in the map. The signature is cleared separately
        // because start sets it outside the map.
        properties.keySet().forEach(System::clearProperty);
        System.clearProperty("DATAGRAPH_PROPERTIES_SIGNATURE");
    }

    static String item(String name, String sourceId, String baseUri, String path) {
        return "{\"id\":\"" + ANG + name + "\",\"content\":{\"schema\":\"type Query { " + name
                + "(id: String, status: String): JSON @source(id: \\\"" + sourceId + "\\\", path: \\\"" + path + "\\\") }\"},"
                + "\"sourceRefs\":[{\"sourceId\":\"" + sourceId + "\",\"sourceName\":\"" + name + " source\",\"baseUri\":\"" + baseUri + "\"}]}";
    }

    static String array(String... items) {
        return "[" + String.join(",", items) + "]";
    }

    /**
     * Zips the bytes as a single entry named content and Base64-encodes the archive. This is the
     * form the tests use for encoded chunks, credentials and stores.
     */
    static String zipBase64(byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("content"));
            zip.write(content);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Splits the JSON array at character 10 into two chunks, so start-up must join
     * DATAGRAPH_CHUNK_0 and DATAGRAPH_CHUNK_1 in order, as DATAGRAPH_CHUNKS says. The org id and
     * env type fill the remaining required keys.
     */
    private void dataGraph(String... items) {
        String json = array(items);
        properties.put("DATAGRAPH_CHUNKS", "2");
        properties.put("DATAGRAPH_CHUNK_0", json.substring(0, 10));
        properties.put("DATAGRAPH_CHUNK_1", json.substring(10));
        properties.put("DATAGRAPH_MASTER_ORG_ID", "org");
        properties.put("DATAGRAPH_ENV_TYPE", "sandbox");
    }

    /** Signs the properties, sets them as system properties and starts a configuration on them. */
    private ApiQueryAdapterConfiguration start(Map<String, Object> parameters) throws Exception {
        StringBuilder signed = new StringBuilder();
        // The signed text is one key=value line per property, ending in a newline, in sorted key
        // order. Changing any property after signing must break verification, as the refusal test
        // shows.
        properties.forEach((key, value) -> signed.append(key).append('=').append(value).append('\n'));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signingKeys.getPrivate());
        signature.update(signed.toString().getBytes(StandardCharsets.UTF_8));
        properties.forEach(System::setProperty);
        // The signature is kept out of the signed map, so it never covers itself.
        System.setProperty("DATAGRAPH_PROPERTIES_SIGNATURE", Base64.getEncoder().encodeToString(signature.sign()));

        ApiQueryAdapterConfiguration config = new ApiQueryAdapterConfiguration();
        // Default values for the configuration's private fields, overridden by name from
        // parameters. A memory threshold of 0.99 keeps requests from being refused unless a test
        // lowers it, and the dispatcher appends every notification to the list.
        Map<String, Object> fields = new HashMap<>(Map.of("apifAppVersion", "1.0", "maxConnectionsDefault", 2,
                "memoryThresholdDefault", 0.99f, "clientTimeoutDefault", 5000, "propertiesSignaturePublicKey",
                Base64.getEncoder().encodeToString(signingKeys.getPublic().getEncoded()),
                "notificationDispatcher", (org.mule.runtime.api.notification.NotificationDispatcher) notifications::add));
        fields.putAll(parameters);
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            // getDeclaredField throws for a name the configuration does not declare, so a mistyped
            // parameter fails the test.
            Field field = ApiQueryAdapterConfiguration.class.getDeclaredField(entry.getKey());
            field.setAccessible(true);
            field.set(config, entry.getValue());
        }
        // initialise runs last because it needs every field and the HttpService in place.
        config.setHttpService(new HttpService());
        config.initialise();
        return config;
    }

    /**
     * The same callback bridge as elsewhere, but it returns the whole Result, so tests can check
     * both output and attributes. Causes are rethrown so assertThrows sees the original exception.
     */
    private static <T, A> Result<T, A> call(Consumer<CompletionCallback<T, A>> operation) throws Exception {
        CompletableFuture<Result<T, A>> result = new CompletableFuture<>();
        operation.accept(new CompletionCallback<T, A>() {
            @Override
            public void success(Result<T, A> output) {
                result.complete(output);
            }

            @Override
            public void error(Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private Result<Map<String, Object>, Map<String, String>> execute(ApiQueryAdapterConfiguration config, String query,
            String sourceKey, Map<String, String> headers, Map<String, String> queryParams) throws Exception {
        // Uses a fixed request id req-1 and correlation id cor-1, with null operation name and
        // variables.
        return call(c -> operations.execute(config, query, sourceKey, "req-1", "cor-1", null, null,
                headers, queryParams, null, c));
    }

    private String definition(ApiQueryAdapterConfiguration config, String sourceKey) throws Exception {
        // The explicit type witness is needed because call cannot infer T and A from the lambda
        // alone.
        return this.<String, Void>call(c -> operations.definition(config, sourceKey, null, null, Map.of(), Map.of(), c)).getOutput();
    }

    @Test
    void startUpBuildsOneEnginePerDataGraphItemFromEncodedChunks() throws Exception {
        // Two items with distinct source ids; each is expected to get its own engine, reached by
        // its source id.
        String[] items = {item("users", "users-src", sourceUri, "/users/{id}"), item("orders", "orders-src", sourceUri, "/orders")};
        dataGraph(items);
        String encoded = zipBase64(array(items).getBytes(StandardCharsets.UTF_8));
        // Replaces the plain chunks with the Base64 zip split at 8 characters. Content type
        // application/zip with BASE64 encoding tells start-up to decode and unzip after joining
        // the chunks.
        properties.put("DATAGRAPH_CHUNK_0", encoded.substring(0, 8));
        properties.put("DATAGRAPH_CHUNK_1", encoded.substring(8));
        properties.put("DATAGRAPH_CONTENT_ENCODING", "BASE64");
        properties.put("DATAGRAPH_CONTENT_TYPE", "application/zip");
        ApiQueryAdapterConfiguration config = start(Map.of());
        for (String key : List.of("users", "orders")) {
            // Each source key must reach the engine whose schema holds its field.
            assertTrue(definition(config, key + "-src").contains(key + "(id: String"), key);
        }
    }

    @Test
    void definitionIsTheSchemaOfTheEngineThatServesTheSourceKey() throws Exception {
        dataGraph(item("users", "users-src", sourceUri, "/users/{id}"), item("orders", "orders-src", sourceUri, "/orders"));
        ApiQueryAdapterConfiguration config = start(Map.of());
        String definition = definition(config, "orders-src");
        assertTrue(definition.contains("orders(id: String, status: String): JSON"), definition);
        // With two engines and no source key there is no single engine to pick. An unknown key
        // gets the not-configured message instead.
        assertEquals("More than one engine found for federation runtime.", assertThrows(IllegalStateException.class,
                () -> definition(config, null)).getMessage());
        assertEquals("API Query is not configured with a DataGraph. Call loadEngineConfig method first.",
                assertThrows(IllegalStateException.class, () -> definition(config, "other-src")).getMessage());
    }

    @Test
    void executeAnswersWithVariablesOperationTracingAndCacheControl() throws Exception {
        dataGraph(item("users", "users-src", sourceUri, "/users/{id}"));
        ApiQueryAdapterConfiguration config = start(Map.of());
        // The query holds two named operations: operation name B selects the second, and the
        // variables fill its id and status. The x-tracing header asks for extensions.tracing.
        Result<Map<String, Object>, Map<String, String>> result = call(c -> operations.execute(config,
                "query A { users(id: \"1\") } query B($id: String, $status: String) { users(id: $id, status: $status) }",
                null, "req-1", "cor-1", "B", Map.of("id", "7", "status", "open"),
                Map.of("x-tracing", "true", "X-Caller", "me"), Map.of(), null, c));

        // id 7 fills {id} in the path, status, which is not in the path, becomes a query
        // parameter, and X-Caller is passed on. auth is null because no credentials are
        // configured.
        assertEquals(Map.of("users", Map.of("path", "/users/7", "query", "status=open", "auth", "null", "caller", "me")),
                result.getOutput().get("data"));
        // The source's Cache-Control header comes back as the cacheControl attribute.
        assertEquals(Map.of("cacheControl", "max-age=60"), result.getAttributes());
        Map<?, ?> tracing = (Map<?, ?>) ((Map<?, ?>) result.getOutput().get("extensions")).get("tracing");
        assertEquals("req-1", tracing.get("requestId"));
        assertEquals("cor-1", tracing.get("correlationId"));
        // One traced source call, with its full URL and status.
        assertEquals(List.of(Map.of("sourceId", "users-src", "url", sourceUri + "/users/7?status=open", "status", 200)),
                tracing.get("sources"));
    }

    @Test
    void sourceCallsCarryCredentialsAndAreReportedAsMetrics() throws Exception {
        dataGraph(item("users", "users-src", sourceUri, "/users/{id}"), item("orders", "orders-src", sourceUri, "/orders"));
        // The credential keys are the source ids without their hyphen: basic credentials for
        // users, and client credentials with a token URL on the echo server for orders.
        properties.put("DATAGRAPH_SOURCE_CREDENTIALS", zipBase64(("{\"userssrc\":{\"username\":\"ana\",\"password\":\"pw\"},"
                + "\"orderssrc\":{\"clientId\":\"app\",\"clientSecret\":\"s3\",\"tokenUrl\":\"" + sourceUri + "/token\"}}")
                .getBytes(StandardCharsets.UTF_8)));
        ApiQueryAdapterConfiguration config = start(Map.of());

        Map<String, Object> users = execute(config, "{ users(id: \"1\") }", "users-src", Map.of(), Map.of()).getOutput();
        // The Basic header expected from the username and password of the userssrc entry.
        assertEquals("Basic YW5hOnB3", ((Map<?, ?>) ((Map<?, ?>) users.get("data")).get("users")).get("auth"));
        Map<String, Object> orders = execute(config, "{ orders }", "orders-src", Map.of(), Map.of()).getOutput();
        // Bearer with the token that the echo server returns only for the matching client id and
        // secret.
        assertEquals("Bearer tok", ((Map<?, ?>) ((Map<?, ?>) orders.get("data")).get("orders")).get("auth"));

        // The two source calls yield four notifications. The first is the users call's outbound
        // metric, followed by its customer metric.
        assertEquals(4, notifications.size());
        Map<?, ?> outbound = (Map<?, ?>) notifications.get(0).getData();
        Map<?, ?> customer = (Map<?, ?>) notifications.get(1).getData();
        assertEquals("api_federation_outbound", outbound.get("metric_name"));
        assertEquals("user_federation_metrics", customer.get("metric_name"));
        for (String dimension : List.of("statusCode", "action", "envType", "masterOrgId", "sourceName")) {
            assertTrue(((Map<?, ?>) customer.get("dimensions")).containsKey(dimension), dimension);
        }
        Map<?, ?> dimensions = (Map<?, ?>) outbound.get("dimensions");
        // The outbound dimensions carry what MuleHttpClient reports: status code, source id, the
        // configured app version, and the source name from sourceRefs.
        assertEquals("200", ((Map<?, ?>) dimensions.get("statusCode")).get("value"));
        assertEquals("users-src", ((Map<?, ?>) dimensions.get("sourceId")).get("value"));
        assertEquals("1.0", ((Map<?, ?>) dimensions.get("apifAppVersion")).get("value"));
        assertEquals("users source", ((Map<?, ?>) dimensions.get("sourceName")).get("value"));
        assertTrue(((Map<?, ?>) outbound.get("facts")).containsKey("responseTime"));
    }

    /**
     * Runs the JDK's keytool to generate an RSA key pair with store password secret, plus the
     * given arguments. A nonzero exit code fails the test.
     */
    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-storepass", "secret"));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** The store files that start-up writes for the TLS factory and must not leave behind. */
    private static List<Path> storeFiles() throws Exception {
        // Lists files in the temp directory named trust… or key… ending in store…_tmp. Comparing
        // the lists before and after start-up shows it removed any such files it wrote.
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(f -> f.getFileName().toString().matches("(trust|key)store.*_tmp")).collect(Collectors.toList());
        }
    }

    @Test
    void sourceWhoseIdIsATruststoreAliasIsReachedOverTls(@TempDir Path dir) throws Exception {
        Path serverStore = dir.resolve("server.p12");
        keytool("-alias", "tls-src", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", serverStore.toString());
        KeyStore server = KeyStore.getInstance("PKCS12");
        server.load(Files.newInputStream(serverStore), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(server, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("true".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        https.start();
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            // The truststore holds only the server certificate, under an alias equal to the source
            // id tls-src.
            trust.setCertificateEntry("tls-src", server.getCertificate("tls-src"));
            ByteArrayOutputStream trustBytes = new ByteArrayOutputStream();
            trust.store(trustBytes, "secret".toCharArray());
            dataGraph(item("secure", "tls-src", "https://127.0.0.1:" + https.getAddress().getPort(), "/"));
            properties.put("DATAGRAPH_TRUSTSTORE_CHUNKS", "1");
            // The truststore bytes are zipped and Base64-encoded as the single truststore chunk.
            properties.put("DATAGRAPH_TRUSTSTORE_CHUNK_0", zipBase64(trustBytes.toByteArray()));
            properties.put("DATAGRAPH_TRUSTSTORE_TYPE", "PKCS12");
            properties.put("DATAGRAPH_TRUSTSTORE_PASSWORD", "secret");
            List<Path> before = storeFiles();
            ApiQueryAdapterConfiguration config = start(Map.of());
            assertEquals(before, storeFiles());
            // The server answers true, so data secure is true only if the TLS handshake trusted
            // the supplied store.
            assertEquals(Map.of("secure", true), execute(config, "{ secure }", null, Map.of(), Map.of()).getOutput().get("data"));
        } finally {
            https.stop(0);
        }
    }

    @Test
    void outputIsAJavaObjectType() {
        // The expected text form of the resolver's static metadata.
        assertEquals("JAVA object java-object", new JsonOutputStaticTypeResolver().getStaticMetadata().toString());
    }

    /**
     * Expects start-up to fail, then clears the system and local properties so the next case
     * builds from nothing.
     */
    private String startUpError() {
        String message = assertThrows(InitialisationException.class, () -> start(Map.of())).getMessage();
        clearProperties();
        properties.clear();
        return message;
    }

    @Test
    void startUpRefusesWhatTheCodeChecks() throws Exception {
        String users = item("users", "users-src", sourceUri, "/users/{id}");
        dataGraph(users);
        ApiQueryAdapterConfiguration signed = start(Map.of());
        // Changes a signed property after signing, so initialising again must reject the
        // signature.
        System.setProperty("DATAGRAPH_ENV_TYPE", "production");
        assertEquals("Invalid signature for DataGraph properties",
                assertThrows(InitialisationException.class, signed::initialise).getMessage());
        clearProperties();

        properties.clear();
        // Only one chunk is given, so the three required keys are reported missing, in this order.
        properties.put("DATAGRAPH_CHUNK_0", "[]");
        assertEquals("Missing required properties: [DATAGRAPH_CHUNKS, DATAGRAPH_MASTER_ORG_ID, DATAGRAPH_ENV_TYPE]", startUpError());
        dataGraph(users);
        // Declares three chunks while only two exist, so the chunk at index 2 is missing.
        properties.put("DATAGRAPH_CHUNKS", "3");
        assertEquals("DataGraph chunk not found in position: 2", startUpError());
        dataGraph(users);
        // A zip content type without BASE64 encoding is refused.
        properties.put("DATAGRAPH_CONTENT_TYPE", "application/zip");
        assertEquals("Zip content type must be encoded", startUpError());
        dataGraph(users);
        // The joined chunks form a JSON object rather than an array.
        properties.put("DATAGRAPH_CHUNK_0", "{\"a\":");
        properties.put("DATAGRAPH_CHUNK_1", " 1}");
        assertEquals("Properties have not json array shape", startUpError());
        // Moves the item id outside the ANG prefix.
        dataGraph(users.replace(ANG, "https://elsewhere.example/v1/"));
        assertEquals("Could not extract source base uri from ANG URL", startUpError());
    }

    @Test
    void aKeystoreClientThatCannotBeBuiltStopsStartUp(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("client.jks");
        // The key password differs from the store password secret that start-up is given, so the
        // key cannot be recovered and building the client fails.
        keytool("-alias", "key-src", "-dname", "CN=client", "-storetype", "JKS", "-keystore", store.toString(),
                "-keypass", "other-secret");
        dataGraph(item("keyed", "key-src", sourceUri, "/"));
        properties.put("DATAGRAPH_KEYSTORE_CHUNKS", "1");
        properties.put("DATAGRAPH_KEYSTORE_CHUNK_0", zipBase64(Files.readAllBytes(store)));
        properties.put("DATAGRAPH_KEYSTORE_TYPE", "JKS");
        properties.put("DATAGRAPH_KEYSTORE_PASSWORD", "secret");
        List<Path> before = storeFiles();
        assertEquals("Error building http client: Cannot recover key", startUpError());
        // Even when start-up fails, no temporary store files remain.
        assertEquals(before, storeFiles());
    }

    @Test
    void executeIsRefusedWhenInboundMemoryIsShort() throws Exception {
        dataGraph(item("users", "users-src", sourceUri, "/users/{id}"));
        // With the inbound check on and a threshold of 0, the memory check refuses execute.
        ApiQueryAdapterConfiguration config = start(Map.of("enableMemoryCheckDefaultForInboundRequests", true,
                "memoryThresholdDefault", 0f));
        TypedException refused = assertThrows(TypedException.class,
                () -> execute(config, "{ users(id: \"1\") }", null, Map.of(), Map.of()));
        // The refusal carries CUSTOM:MEMORY_EXCEEDED, and no metric is reported because no source
        // was called.
        assertEquals("CUSTOM:MEMORY_EXCEEDED", refused.getErrorType().toString());
        assertTrue(notifications.isEmpty());
    }
}
