/*
 * Mule configuration that, on initialise, checks the DataGraph properties' signature and required
 * keys, then builds a metrics reporter, an optional shared HTTP client and the GraphQL engines
 * that operations reach through getRuntime. Properties come from one retriever that chains system
 * properties, environment variables and a file named by the DATAGRAPH_PROPERTIES_LOCATION
 * environment variable. That same retriever feeds the CloudHub loader and resolves every tunable
 * getter. setPropertiesLoader and setHttpService only change start-up when called before
 * initialise, and getRuntime returns null until initialise succeeds.
 */
package com.garletia.apiquery.adapter.internal;

import com.google.common.hash.Hashing;
import com.garletia.apiquery.adapter.internal.loader.DataGraphElementLoader;
import com.garletia.apiquery.adapter.internal.loader.DataGraphProperties;
import com.garletia.apiquery.adapter.internal.loader.GatewayPropertiesLoader;
import com.garletia.apiquery.adapter.internal.loader.PropertiesRetriever;
import com.garletia.apiquery.adapter.internal.loader.impl.CloudHubPropertiesLoader;
import com.garletia.apiquery.adapter.internal.loader.impl.DelegatePropertiesRetriever;
import com.garletia.apiquery.adapter.internal.loader.impl.EnvPropertiesRetriever;
import com.garletia.apiquery.adapter.internal.loader.impl.FilePropertiesRetriever;
import com.garletia.apiquery.adapter.internal.loader.impl.JsonArrayDataGraphElementLoader;
import com.garletia.apiquery.adapter.internal.loader.impl.SystemPropertiesRetriever;
import com.garletia.apiquery.adapter.internal.metric.MetricsReporter;
import com.garletia.apiquery.commons.security.DataGraphPropertiesSigner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.tcp.TcpClientSocketProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations receive this instance as their config, so every operation call goes through
 * getRuntime and the memory settings below.
 */
@Operations(ApiQueryAdapterOperations.class)
public class ApiQueryAdapterConfiguration implements Initialisable {

    /**
     * Only logged at start-up.
     */
    @Parameter
    private String apifAppVersion;

    /**
     * Each tunable below pairs a String with a typed fallback, and its getter passes both to one
     * getInteger, getBoolean or getFloat call on the retriever. Getters resolve on every call
     * rather than caching.
     */
    @Parameter
    private int clientTimeoutDefault;

    @Parameter
    private String clientTimeout;

    @Parameter
    private int connectionIdleTimeoutDefault;

    @Parameter
    private String connectionIdleTimeout;

    @Parameter
    private int connectionTimeoutDefault;

    @Parameter
    private String connectionTimeout;

    @Parameter
    private boolean enableMemoryCheckDefaultForInboundRequests;

    @Parameter
    private String enableMemoryCheckForInboundRequests;

    @Parameter
    private boolean enableMemoryCheckDefaultForOutboundRequests;

    @Parameter
    private String enableMemoryCheckForOutboundRequests;

    @Parameter
    private int maxConnectionsDefault;

    @Parameter
    private String maxConnections;

    /**
     * Fraction read by MemoryPressureChecker: a request passes only while free memory exceeds (1 -
     * threshold) of the maximum heap, so 0.8 needs more than 20% free.
     */
    @Parameter
    private float memoryThresholdDefault;

    @Parameter
    private String memoryThreshold;

    /**
     * Public key handed to the signer, which verifies the signature over all retrieved properties
     * in validateDataGraphProperties.
     */
    @Parameter
    private String propertiesSignaturePublicKey;

    @Parameter
    private int responseBufferSizeDefault;

    @Parameter
    private String responseBufferSize;

    @Parameter
    private boolean usePersistentConnectionsDefault;

    @Parameter
    private String usePersistentConnections;

    /**
     * Injected by Mule and passed to MetricsReporter together with the loader's environment type
     * and master organisation id.
     */
    @Inject
    private NotificationDispatcher notificationDispatcher;

    /**
     * Injected by Mule or set through setHttpService. When null, no shared client is created and
     * the element loader receives null for both service and client.
     */
    @Inject
    private HttpService httpService;

    /**
     * Signer built with the "DATAGRAPH" label; it checks the signature against the full property
     * map.
     */
    private DataGraphPropertiesSigner dataGraphPropertiesSigner = new DataGraphPropertiesSigner("DATAGRAPH");

    /**
     * Compared against the SHA-256 hex digest of the DATAGRAPH_PROPERTIES_SIGNATURE property in
     * masterKeyUsed. Without it no signature counts as the master key.
     */
    @Parameter
    @Optional
    private String masterKeyHash;

    /**
     * Built when the instance is constructed, so DATAGRAPH_PROPERTIES_LOCATION is read from the
     * environment at that moment. Which source wins for a key is decided inside
     * DelegatePropertiesRetriever.
     */
    private PropertiesRetriever propertiesRetriever = new DelegatePropertiesRetriever(
            new SystemPropertiesRetriever(),
            new EnvPropertiesRetriever(),
            new FilePropertiesRetriever(System.getenv("DATAGRAPH_PROPERTIES_LOCATION")));

    /**
     * Shares the retriever above and can be replaced through setPropertiesLoader before
     * initialise.
     */
    private GatewayPropertiesLoader propertiesLoader = new CloudHubPropertiesLoader(propertiesRetriever);

    /**
     * Assigned only after every engine has loaded, so a failed start leaves it null.
     */
    private GraphQLEngines runtime;

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiQueryAdapterConfiguration.class);

    @Override
    public void initialise() throws InitialisationException {
        LOGGER.info("About to init configuration. Version: {}", getApifAppVersion());

        // Runs before the try block, so a bad signature or a missing key aborts start-up before
        // any HTTP client exists and nothing needs stopping.
        validateDataGraphProperties();

        MetricsReporter metricsReporter = new MetricsReporter(
                this.notificationDispatcher,
                this.propertiesLoader.getEnvType(),
                this.propertiesLoader.getMasterOrgId());

        // Declared outside the try so both catch blocks can stop a client that was already
        // started.
        HttpClient defaultClient = null;
        try {
            // The HTTP service may be absent; only create the client when it is available
            if(httpService != null) {
                // Pool size, timeouts and buffer size are resolved through the retriever at this
                // moment; see getHttpClientConfiguration.
                defaultClient = httpService.getClientFactory().create(getHttpClientConfiguration());
                defaultClient.start();
            }

            // The loader receives this configuration, the properties loader, the reporter and the
            // possibly null service and client. GraphQLEngines later asks it for the default
            // client when wiring each engine's request executor.
            DataGraphElementLoader loader = new JsonArrayDataGraphElementLoader(
                    this, propertiesLoader, metricsReporter, httpService, defaultClient);

            GraphQLEngines engines = new GraphQLEngines(loader);
            // Builds one engine per EngineData the loader returns; operations later pick one by
            // sourceKey.
            engines.loadEngineConfig();
            // Set only once loading has completed, so callers never see a partially filled engine
            // list.
            this.runtime = engines;

        } catch (IllegalStateException illegalStateException) {
            // Both branches stop the started client and wrap the cause in InitialisationException
            // so Mule aborts start-up. They differ only in the log message.
            LOGGER.error("Error at loading properties: {}", illegalStateException.getMessage());
            if (defaultClient != null) defaultClient.stop();
            throw new InitialisationException(illegalStateException, this);
        } catch (Exception e) {
            LOGGER.error("Unknown error at initialisation : {}", e.getMessage());
            if (defaultClient != null) defaultClient.stop();
            throw new InitialisationException(e, this);
        }
    }

    public String getApifAppVersion() {
        return this.apifAppVersion;
    }

    public int getClientTimeout() {
        return propertiesRetriever.getInteger(this.clientTimeout, this.clientTimeoutDefault);
    }

    public int getConnectionIdleTimeout() {
        return propertiesRetriever.getInteger(this.connectionIdleTimeout, this.connectionIdleTimeoutDefault);
    }

    public int getConnectionTimeout() {
        return propertiesRetriever.getInteger(this.connectionTimeout, this.connectionTimeoutDefault);
    }

    public boolean isEnableMemoryCheckForOutboundRequests() {
        return propertiesRetriever.getBoolean(this.enableMemoryCheckForOutboundRequests, this.enableMemoryCheckDefaultForOutboundRequests);
    }

    /**
     * Consulted by MemoryPressureChecker.allowInboundRequests; when false, inbound requests skip
     * the memory check entirely.
     */
    public boolean isEnableMemoryCheckForInboundRequests() {
        return propertiesRetriever.getBoolean(this.enableMemoryCheckForInboundRequests, this.enableMemoryCheckDefaultForInboundRequests);
    }

    public int getMaxConnections() {
        return propertiesRetriever.getInteger(this.maxConnections, this.maxConnectionsDefault);
    }

    /**
     * Read on each execute call through MemoryPressureChecker, and also logged when a request is
     * rejected.
     */
    public float getMemoryThreshold() {
        return propertiesRetriever.getFloat(this.memoryThreshold, this.memoryThresholdDefault);
    }

    /**
     * Must be called before initialise, because the metrics reporter and element loader capture
     * whichever loader is set at that time.
     */
    public void setPropertiesLoader(GatewayPropertiesLoader propertiesLoader) {
        this.propertiesLoader = propertiesLoader;
    }

    public int getResponseBufferSize() {
        return propertiesRetriever.getInteger(this.responseBufferSize, this.responseBufferSizeDefault);
    }

    /**
     * Returns null until initialise completes.
     */
    public GraphQLEngines getRuntime() {
        return runtime;
    }

    public boolean isUsePersistentConnections() {
        return propertiesRetriever.getBoolean(this.usePersistentConnections, this.usePersistentConnectionsDefault);
    }

    /**
     * Checks whether the properties signature matches the master key hash.
     * @return true if master key is used
     */
    private boolean masterKeyUsed() {
        // An absent property is compared as an empty string. The lowercase hex digest must equal
        // masterKeyHash exactly.
        return Hashing.sha256()
                .hashString(propertiesRetriever.getOptionalProperty("DATAGRAPH_PROPERTIES_SIGNATURE").orElse(""), StandardCharsets.UTF_8)
                .toString()
                .equals(masterKeyHash);
    }

    private void validateDataGraphProperties() throws InitialisationException {
        Map<String, String> allProperties = propertiesRetriever.getAllProperties();

        // Evaluation short-circuits, so masterKeyUsed runs only when public-key verification
        // fails. Start-up is refused only when both checks reject.
        if(!dataGraphPropertiesSigner.verifySignatureForDataGraphProperties(propertiesSignaturePublicKey, allProperties) &&
                !masterKeyUsed()) {
            String message = "Invalid signature for DataGraph properties";
            LOGGER.error(message);
            throw new InitialisationException(I18nMessageFactory.createStaticMessage(message), this);
        } else {
            LOGGER.info("Signature for DataGraph properties is valid");
        }

        // Collects every absent required key before failing, so one error names them all. For
        // example, two absent keys A and B yield "Missing required properties: [A, B]" in list
        // order.
        List<String> missingProperties = new ArrayList<>();
        for (String property : DataGraphProperties.REQUIRED_PROPERTIES) {
            // Only presence is checked, so a key mapped to an empty value passes.
            if (!allProperties.containsKey(property)) {
                missingProperties.add(property);
            }
        }

        if(!missingProperties.isEmpty()) {
            String message = "Missing required properties: " + Arrays.toString(missingProperties.toArray());
            LOGGER.error(message);
            throw new InitialisationException(I18nMessageFactory.createStaticMessage(message), this);
        }
    }

    private HttpClientConfiguration getHttpClientConfiguration() {
        // The client is named "ApiFederation". Socket timeouts go into TcpClientSocketProperties,
        // while idle timeout, pool size and buffer size are set on the client configuration
        // itself.
        return new HttpClientConfiguration.Builder().setName("ApiFederation")
                .setUsePersistentConnections(isUsePersistentConnections())
                .setMaxConnections(getMaxConnections())
                .setConnectionIdleTimeout(getConnectionIdleTimeout())
                .setResponseBufferSize(getResponseBufferSize())
                .setClientSocketProperties(TcpClientSocketProperties.builder()
                        .clientTimeout(getClientTimeout())
                        .connectionTimeout(getConnectionTimeout())
                        .build())
                .build();
    }

    /**
     * Replaces the injected service. Only effective before initialise, which decides from it
     * whether to create the shared client.
     */
    public void setHttpService(HttpService httpService){
        this.httpService = httpService;
    }
}
