// Stand-in for the Mule runtime API: builds a TlsContextFactory from store files. A side without a
// store path keeps the JDK's defaults; a store without a type is of the JDK's default type.
package org.mule.runtime.api.tls;

import org.mule.runtime.api.lifecycle.CreateException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TlsContextFactoryBuilder {

    private String trustStorePath;
    private String trustStorePassword;
    private String trustStoreType;
    private String keyStorePath;
    private String keyStorePassword;
    private String keyStoreType;
    private String keyPassword;

    public TlsContextFactoryBuilder trustStorePath(String path) {
        this.trustStorePath = path;
        return this;
    }

    public TlsContextFactoryBuilder trustStorePassword(String password) {
        this.trustStorePassword = password;
        return this;
    }

    public TlsContextFactoryBuilder trustStoreType(String type) {
        this.trustStoreType = type;
        return this;
    }

    public TlsContextFactoryBuilder keyStorePath(String path) {
        this.keyStorePath = path;
        return this;
    }

    public TlsContextFactoryBuilder keyStorePassword(String password) {
        this.keyStorePassword = password;
        return this;
    }

    public TlsContextFactoryBuilder keyStoreType(String type) {
        this.keyStoreType = type;
        return this;
    }

    public TlsContextFactoryBuilder keyPassword(String password) {
        this.keyPassword = password;
        return this;
    }

    public TlsContextFactory build() throws CreateException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyManagerFactory keyManagers = null;
            TrustManagerFactory trustManagers = null;
            if (keyStorePath != null) {
                keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(load(keyStorePath, keyStoreType, keyStorePassword), chars(keyPassword));
            }
            if (trustStorePath != null) {
                trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(load(trustStorePath, trustStoreType, trustStorePassword));
            }
            sslContext.init(keyManagers == null ? null : keyManagers.getKeyManagers(),
                    trustManagers == null ? null : trustManagers.getTrustManagers(), null);
            return new TlsContextFactory(sslContext);
        } catch (Exception e) {
            throw new CreateException(e);
        }
    }

    private static KeyStore load(String path, String type, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            store.load(in, chars(password));
        }
        return store;
    }

    private static char[] chars(String password) {
        return password == null ? null : password.toCharArray();
    }
}
