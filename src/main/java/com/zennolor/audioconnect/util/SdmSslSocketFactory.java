package com.zennolor.audioconnect.util;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS socket factory for the app's HTTPS connections. The server's certificate chain is verified
 * against the platform's trusted CAs; a connection to an untrusted server fails in the handshake.
 */
public class SdmSslSocketFactory {

    /**
     * @return a socket factory that verifies the server certificate, or null if TLS is unavailable
     */
    public SSLSocketFactory makeSSLSocketFactoryEnableVerify() {
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // null: the platform's default trust store
            trustManagerFactory.init((KeyStore) null);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR,
                    "SdmSslSocketFactory makeSSLSocketFactoryEnableVerify: " + e.getMessage());
            return null;
        }
    }
}
