/*
 * Reads the gateway's data graph properties as a JSON array. For each item it parses the content
 * into a data graph future and pairs it with the service sources listed under its source
 * references, giving one EngineData per item. The first item's id fixes a shared ModelService that
 * is reused afterwards. For every item, the trust and key store bytes are written to temp files
 * and parsed into KeyStore objects. Each source then gets one of three lazily cached protocol
 * clients, chosen by whether its id is an alias in the truststore or keystore, so the stores must
 * be loaded before a client is first requested.
 */
package com.garletia.apiquery.adapter.internal.loader.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.apiquery.DataGraphParser;
import com.garletia.apiquery.ServiceSource;
import com.garletia.apiquery.ServiceSourceBuilder;
import com.garletia.apiquery.ServiceSources;
import com.garletia.apiquery.adapter.internal.ApiQueryAdapterConfiguration;
import com.garletia.apiquery.adapter.internal.EngineData;
import com.garletia.apiquery.adapter.internal.MemoryPressureChecker;
import com.garletia.apiquery.adapter.internal.http.MuleHttpClient;
import com.garletia.apiquery.adapter.internal.http.ThrottlingFactory;
import com.garletia.apiquery.adapter.internal.loader.DataGraphElementLoader;
import com.garletia.apiquery.adapter.internal.loader.GatewayPropertiesLoader;
import com.garletia.apiquery.adapter.internal.metric.MetricsReporter;
import com.garletia.apiquery.adapter.internal.utils.URLExtractorUtils;
import com.garletia.apiquery.core.datagraph.ModelService;
import com.garletia.apiquery.core.datagraph.model.DataGraph;
import com.garletia.apiquery.http.HTTPProtocolClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.mule.runtime.api.lifecycle.CreateException;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextFactoryBuilder;
import org.mule.runtime.core.api.util.Base64;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.tcp.TcpClientSocketProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.JavaConverters;
import scala.concurrent.Future;

/**
 * Loads data graph elements from properties shaped as an array of json objects
 */
public class JsonArrayDataGraphElementLoader implements DataGraphElementLoader {

    private final ApiQueryAdapterConfiguration apiQueryAdapterConfiguration;
    /**
     * Cached wrappers that stay null until a source first needs that kind. client wraps
     * defaultClient, while the other two wrap a started HttpClient configured with TLS store
     * paths.
     */
    private HTTPProtocolClient client;
    private HTTPProtocolClient clientWithKeystore;
    private HTTPProtocolClient clientWithTruststore;
    private HttpClient defaultClient;
    private final HttpService httpService;
    /**
     * keystore and truststore are the parsed stores used only for alias lookups. The matching path
     * fields name the temp files the TLS config reads, and they keep their value after
     * loadProperties deletes those files.
     */
    private Optional<KeyStore> keystore = Optional.empty();
    private Optional<String> keystoreAbsolutePath = Optional.empty();
    private final GatewayPropertiesLoader loader;
    private final MetricsReporter metricsReporter;
    /**
     * Set from the first item of the first load that reaches it, then reused for every later item
     * and load even if later ids differ.
     */
    private ModelService modelService = null;
    private Optional<KeyStore> truststore = Optional.empty();
    private Optional<String> truststoreAbsolutePath = Optional.empty();

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonArrayDataGraphElementLoader.class);
    /**
     * Keys read from each array item (id, content, sourceRefs) and from each sourceRefs entry
     * (sourceId, baseUri, plus the optional sourceName and sourceGrpcMetadata).
     */
    private static final String JSON_SOURCE_ID_KEY = "sourceId";
    private static final String JSON_SOURCE_NAME_KEY = "sourceName";
    private static final String JSON_SOURCE_GRPC_METADATA = "sourceGrpcMetadata";
    private static final String JSON_ANG_ID_KEY = "id";
    private static final String JSON_SOURCE_CONTENT_KEY = "content";
    private static final String JSON_SOURCE_BASE_URI_KEY = "baseUri";
    private static final String JSON_SOURCE_REFS_KEY = "sourceRefs";

    public JsonArrayDataGraphElementLoader(ApiQueryAdapterConfiguration apiQueryAdapterConfiguration,
        GatewayPropertiesLoader loader,
        MetricsReporter metricsReporter,
        HttpService httpService,
        HttpClient defaultClient) {
        this.apiQueryAdapterConfiguration = apiQueryAdapterConfiguration;
        this.loader = loader;
        this.metricsReporter = metricsReporter;
        this.httpService = httpService;
        this.defaultClient = defaultClient;
    }

    @Override
    public List<EngineData> loadProperties() {

        List<EngineData> result = new ArrayList<>();
        try
        {
            LOGGER.debug("About to load json properties");
            // The whole property set arrives as one string, which must parse to a top-level JSON
            // array.
            String rawSources =  loader.rebuildDataGraph();
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(rawSources);


            if (!jsonNode.isArray()) {
                LOGGER.error("Properties have not json array shape");
                throw new IllegalStateException("Properties have not json array shape");
            }

            // A missing id, content or sourceRefs key gives a null node, so the next call throws
            // NullPointerException, which the generic catch below converts.
            for (JsonNode arrayItem : jsonNode) {

                String angUrl = arrayItem.get(JSON_ANG_ID_KEY).asText();
                // toString keeps the node as JSON text, so an object under content reaches the
                // parser in its serialised form.
                String content = arrayItem.get(JSON_SOURCE_CONTENT_KEY).toString();
                if (modelService == null) {
                    initializeModelService(angUrl);
                }
                // The future is stored unresolved in EngineData; this method never waits on it.
                Future<DataGraph> futureDataGraph = DataGraphParser.parse(modelService, content);
                ServiceSources serviceSources =  buildServiceSources(arrayItem.get(JSON_SOURCE_REFS_KEY));
                EngineData engineData = new EngineData(futureDataGraph, serviceSources);
                result.add(engineData);
            }

            return result;

        } catch (IllegalStateException e){
            LOGGER.error("Illegal State error: {}", e.getMessage());
            throw e;
        } catch (Exception e) {
            LOGGER.error("Unknown error: {}", e.getMessage());
            throw new IllegalStateException("Could not parse json sources: " + e.getMessage());
        } finally {
            // Every client is built, and reads its store files, within this load, so the last
            // temp files are deleted once it ends.
            truststoreAbsolutePath.ifPresent(path -> new File(path).delete());
            keystoreAbsolutePath.ifPresent(path -> new File(path).delete());
        }

    }

    @Override
    public HttpClient getDefaultClient() {
        return defaultClient;
    }

    @Override
    public HttpClientConfiguration getHttpClientConfiguration(boolean withTruststore, boolean withKeystore) throws IOException, CreateException {
        HttpClientConfiguration.Builder httpClientConfiguration = new HttpClientConfiguration.Builder()
            .setName("ApiFederation")
            .setUsePersistentConnections(apiQueryAdapterConfiguration.isUsePersistentConnections())
            .setMaxConnections(apiQueryAdapterConfiguration.getMaxConnections())
            .setConnectionIdleTimeout(apiQueryAdapterConfiguration.getConnectionIdleTimeout())
            .setResponseBufferSize(apiQueryAdapterConfiguration.getResponseBufferSize())
            .setClientSocketProperties(TcpClientSocketProperties.builder()
                        .clientTimeout(apiQueryAdapterConfiguration.getClientTimeout())
                        .connectionTimeout(apiQueryAdapterConfiguration.getConnectionTimeout())
                        .build());

        // TLS is configured only when a store is requested. A requested store whose temp path is
        // absent is skipped, so (true, false) with no truststore file yields a TLS context with no
        // store set. Missing types or passwords are passed as null.
        if (withTruststore || withKeystore) {
            TlsContextFactoryBuilder tlsContextFactoryBuilder = TlsContextFactory.builder();
            if (withTruststore && truststoreAbsolutePath.isPresent()) {
                tlsContextFactoryBuilder
                    .trustStoreType(loader.getTrustStoreType().orElse(null))
                    .trustStorePassword(loader.getTrustStorePassword().orElse(null))
                    .trustStorePath(truststoreAbsolutePath.get());
            }
            // The key password reuses the keystore password.
            if (withKeystore && keystoreAbsolutePath.isPresent()) {
                tlsContextFactoryBuilder
                    .keyStoreType(loader.getKeyStoreType().orElse(null))
                    .keyStorePassword(loader.getKeyStorePassword().orElse(null))
                    .keyPassword(loader.getKeyStorePassword().orElse(null))
                    .keyStorePath(keystoreAbsolutePath.get());
            }
            httpClientConfiguration.setTlsContextFactory(tlsContextFactoryBuilder.build());
        }

        return httpClientConfiguration.build();
    }

    public ModelService getModelService() {
        return modelService;
    }


    /**
     * Throws IllegalStateException when the underlying client cannot be built.
     */
    private HTTPProtocolClient buildHttpProtocolClient(boolean withTruststore, boolean withKeystore) {
        // Stays null only if an exception escapes, and in that case nothing is returned.
        MuleHttpClient muleHttpClient = null;
        try {
            HttpClient httpClient = getHttpClient(withTruststore, withKeystore);
            // With the memory check enabled, the throttle gets this supplier; otherwise it gets
            // one that always returns true. In both cases the limit is the configured maximum
            // connections.
            Supplier<Boolean> memCheckSupplier = () -> MemoryPressureChecker.allowOutboundRequests(apiQueryAdapterConfiguration, MemoryPressureChecker.getDefaultMemoryProvider());
            Supplier<Boolean> tautology = () -> true;
            // The response timeout reuses the client timeout that is also set on the socket.
            HttpRequestOptions httpOptions = HttpRequestOptions.builder().responseTimeout(apiQueryAdapterConfiguration.getClientTimeout()).build();
            muleHttpClient = new MuleHttpClient(httpClient,
                metricsReporter,
                ThrottlingFactory.outboundRequestsThrottling(apiQueryAdapterConfiguration.getMaxConnections(),
                    apiQueryAdapterConfiguration.isEnableMemoryCheckForOutboundRequests() ?
                        memCheckSupplier : tautology),
                apiQueryAdapterConfiguration.getApifAppVersion(),
                httpOptions);

        } catch (IOException | CreateException e){
            LOGGER.error("Error building http client", e);
            throw new IllegalStateException("Error building http client: " + e.getMessage(), e);
        }
        return muleHttpClient;
    }

    private ServiceSources buildServiceSources(JsonNode sourceRefsNode) {
        List<ServiceSource> sourceList = new ArrayList<>();

        // This runs for every array item, so each call writes fresh temp files, deletes the earlier
        // ones and replaces the store fields. Clients that are already cached were built, and read
        // their stores, with the files they were first given.
        loadKeystoreAndTruststore();


        // An empty sourceRefs array yields an empty ServiceSources. A non-array node is iterated
        // by its children.
        sourceRefsNode.forEach(s -> {

            String sourceId = s.get(JSON_SOURCE_ID_KEY).asText();
            JsonNode sourceNameNode = s.get(JSON_SOURCE_NAME_KEY);
            JsonNode sourceGrpcNode = s.get(JSON_SOURCE_GRPC_METADATA);

            // The secrets are looked up under the same sourceId. sourceName and sourceGrpcMetadata
            // are optional: a missing key gives null, which Option.apply turns into None. The gRPC
            // value is Base64 text decoded into an in-memory stream.
            ServiceSource source = ServiceSourceBuilder.create(sourceId,
                s.get(JSON_SOURCE_BASE_URI_KEY).asText(),
                loader.retrieveSecrets(s.get(JSON_SOURCE_ID_KEY).asText()),
                getHttpClientForSource(sourceId),
                Option.apply(sourceNameNode).flatMap(node -> Option.apply(node.asText())),
                Option.apply(sourceGrpcNode).flatMap(node -> Option.apply(new ByteArrayInputStream(Base64.decode(node.asText())))));

            LOGGER.info("SourceId: {} BaseUri: {}", source.sourceId(), source.getBaseUri());
            LOGGER.info("Secrets size: {}", source.getSecurityCredentials().size());
            sourceList.add(source);
        });



        // Converted to an immutable Scala list that keeps the sourceRefs order.
        return new ServiceSources(JavaConverters.asScalaBuffer(sourceList).toList());
    }

    private void initializeModelService(String urlPattern) {
        // The base URI comes from the first item's id. If none can be extracted, the exception
        // here fails the whole load.
        Optional<String> baseUri = URLExtractorUtils.extractBaseUriFromAng(urlPattern);
        if (baseUri.isPresent()) {
            // Created with an empty Scala list as its second argument.
            modelService = ModelService.apply(baseUri.get(), scala.collection.immutable.List.empty());
        } else {
            throw new IllegalStateException("Could not extract source base uri from ANG URL");
        }


    }

    private void loadKeystoreAndTruststore() {
        // The truststore loads before the keystore. Both must finish before getHttpClientForSource
        // checks aliases and before any TLS client reads the paths.
        loadTruststore();
        loadKeystore();
    }

    private void loadKeystore() {

        Optional<byte[]> keystoreBytes = loader.rebuildKeyStore();
        // Needs both the bytes and a store type. If either is missing, the previous store and path
        // stay as they were.
        if (keystoreBytes.isPresent() && loader.getKeyStoreType().isPresent()) {
            try {
                // The old temp file is removed before a new one is made, so this instance has at
                // most one keystore temp file at a time.
                keystoreAbsolutePath.ifPresent(path -> new File(path).delete());
                Path keystorePath = Files.createTempFile("keystore","_tmp");
                Files.write(keystorePath,  keystoreBytes.get());
                keystoreAbsolutePath = Optional.of(keystorePath.toFile().getAbsolutePath());
                // The same bytes feed both the temp file, for the TLS context, and this in-memory
                // KeyStore, for alias lookups. A missing password is passed as null.
                keystore = Optional.of(KeyStore.getInstance(loader.getKeyStoreType().get()));
                keystore.get().load(
                    new ByteArrayInputStream(keystoreBytes.get()),
                    loader.getKeyStorePassword().isPresent() ? loader.getKeyStorePassword().get().toCharArray() : null
                );
            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException  e) {
                LOGGER.error("Error reading keystore property", e);
            }
        }
    }

    private void loadTruststore() {
        Optional<byte[]> truststoreBytes = loader.rebuildTrustStore();
        // Same steps and failure handling as loadKeystore, applied to the truststore.
        if (truststoreBytes.isPresent() && loader.getTrustStoreType().isPresent()) {
            try {
                truststoreAbsolutePath.ifPresent(path -> new File(path).delete());
                Path truststorePath = Files.createTempFile("truststore","_tmp");
                Files.write(truststorePath,  truststoreBytes.get());
                truststoreAbsolutePath = Optional.of(truststorePath.toFile().getAbsolutePath());
                truststore = Optional.of(KeyStore.getInstance(loader.getTrustStoreType().get()));
                truststore.get().load(new ByteArrayInputStream(truststoreBytes.get()),
                    loader.getTrustStorePassword().isPresent() ? loader.getTrustStorePassword().get().toCharArray() : null
                );
            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException  e) {
                LOGGER.error("Error reading truststore property", e);
            }
        }
    }


    /**
     * Clients are created lazily and cached. If a build throws the field stays null, and the
     * failure stops the load.
     */
    private synchronized HTTPProtocolClient getClient() {
        // Synchronised on this instance, so concurrent callers build at most one client and share
        // it.
        if (client == null) {
            client = buildHttpProtocolClient(false, false);
        }

        return client;
    }

    private synchronized HTTPProtocolClient getClientWithKeystore() {
        if (clientWithKeystore == null) {
            // Built with only the keystore requested.
            clientWithKeystore = buildHttpProtocolClient(false, true);
        }

        return clientWithKeystore;
    }

    private synchronized HTTPProtocolClient getClientWithTrustStore() {
        if (clientWithTruststore == null) {
            // Built with both stores requested, so a source matched in the truststore also
            // presents the keystore when a keystore path is set.
            clientWithTruststore = buildHttpProtocolClient(true, true);
        }

        return clientWithTruststore;
    }


    private HttpClient getHttpClient(boolean withTruststore, boolean withKeystore) throws IOException, CreateException{

        // The plain case returns the injected client as is, without calling start.
        if (!withTruststore && !withKeystore) {
            return defaultClient;
        }
        // if we need the truststore or keystore, then create specific client for it
        HttpClient httpClient = httpService.getClientFactory().create(getHttpClientConfiguration(withTruststore, withKeystore));
        httpClient.start();
        return httpClient;
    }

    private HTTPProtocolClient getHttpClientForSource(String sourceId) {

        try {
            // A truststore match is checked first, so an id that is an alias in both stores gets
            // the two-store client. An id found only in the keystore gets the keystore client.
            // Anything else, including a lookup error, gets the plain client.
            if (truststore.isPresent() && truststore.get().containsAlias(sourceId)) {
                return getClientWithTrustStore();
            }

            if (keystore.isPresent() && keystore.get().containsAlias(sourceId)) {
                return getClientWithKeystore();
            }

        } catch (KeyStoreException e) {
            LOGGER.error("Error getting http client for source", e);
        }

        return getClient();
    }

}
