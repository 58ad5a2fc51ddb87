// Stand-in for the Mule runtime API: how an HTTP client is set up. Of the settings, the stand-in
// client uses the name, the socket properties and the TLS context factory.
package org.mule.runtime.http.api.client;

import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.tcp.TcpClientSocketProperties;

public class HttpClientConfiguration {

    private final String name;
    private final TcpClientSocketProperties clientSocketProperties;
    private final TlsContextFactory tlsContextFactory;

    private HttpClientConfiguration(Builder builder) {
        this.name = builder.name;
        this.clientSocketProperties = builder.clientSocketProperties;
        this.tlsContextFactory = builder.tlsContextFactory;
    }

    public String getName() {
        return name;
    }

    public TcpClientSocketProperties getClientSocketProperties() {
        return clientSocketProperties;
    }

    /** Null for a client without TLS settings of its own. */
    public TlsContextFactory getTlsContextFactory() {
        return tlsContextFactory;
    }

    public static class Builder {
        private String name;
        private TcpClientSocketProperties clientSocketProperties = TcpClientSocketProperties.builder().build();
        private TlsContextFactory tlsContextFactory;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * This stub ignores the value, as do the three setters below, whereas Mule's builder keeps
         * each of these settings for the client.
         */
        public Builder setUsePersistentConnections(boolean usePersistentConnections) {
            return this;
        }

        public Builder setMaxConnections(int maxConnections) {
            return this;
        }

        public Builder setConnectionIdleTimeout(int connectionIdleTimeout) {
            return this;
        }

        public Builder setResponseBufferSize(int responseBufferSize) {
            return this;
        }

        public Builder setClientSocketProperties(TcpClientSocketProperties clientSocketProperties) {
            this.clientSocketProperties = clientSocketProperties;
            return this;
        }

        public Builder setTlsContextFactory(TlsContextFactory tlsContextFactory) {
            this.tlsContextFactory = tlsContextFactory;
            return this;
        }

        public HttpClientConfiguration build() {
            return new HttpClientConfiguration(this);
        }
    }
}
