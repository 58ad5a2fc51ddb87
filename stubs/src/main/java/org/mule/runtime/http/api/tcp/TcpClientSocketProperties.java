// Stand-in for the Mule runtime API: socket settings of an HTTP client. The stand-in client uses
// the connection timeout.
package org.mule.runtime.http.api.tcp;

public class TcpClientSocketProperties {

    private final int connectionTimeout;

    private TcpClientSocketProperties(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /** Milliseconds; 0 or less waits without a limit. */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int connectionTimeout;

        public Builder clientTimeout(int clientTimeout) {
            return this;
        }

        public Builder connectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public TcpClientSocketProperties build() {
            return new TcpClientSocketProperties(connectionTimeout);
        }
    }
}
