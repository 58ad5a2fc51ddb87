// Stand-in for the Mule runtime API: options of one request.
package org.mule.runtime.http.api.client;

public class HttpRequestOptions {

    private final int responseTimeout;

    private HttpRequestOptions(int responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    /** Milliseconds; 0 or less waits without a limit. */
    public int getResponseTimeout() {
        return responseTimeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int responseTimeout;

        public Builder responseTimeout(int responseTimeout) {
            this.responseTimeout = responseTimeout;
            return this;
        }

        public HttpRequestOptions build() {
            return new HttpRequestOptions(responseTimeout);
        }
    }
}
