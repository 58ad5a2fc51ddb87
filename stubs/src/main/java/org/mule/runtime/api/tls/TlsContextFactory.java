// Stand-in for the Mule runtime API: the TLS settings of a client, as the SSLContext made from its
// trust store and key store.
package org.mule.runtime.api.tls;

import javax.net.ssl.SSLContext;

public class TlsContextFactory {

    private final SSLContext sslContext;

    TlsContextFactory(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public static TlsContextFactoryBuilder builder() {
        return new TlsContextFactoryBuilder();
    }
}
