/*
 * Checks that the socket factory from makeSSLSocketFactoryEnableVerify refuses a TLS server whose
 * certificate is self-signed. The JDK's keytool generates a fresh key pair and certificate into a
 * temporary PKCS12 store. A server thread serves that certificate on a loopback port, and the
 * client handshake must fail with an SSLHandshakeException that has a CertificateException
 * somewhere in its cause chain.
 */
package com.zennolor.audioconnect.util;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SdmSslSocketFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A server with a self-signed certificate is refused in the handshake. */
    @Test
    public void refusesUntrustedServer() throws Exception {
        File keyStoreFile = new File(tmp.getRoot(), "server.p12");
        char[] password = "changeit".toCharArray();
        // genkeypair writes a self-signed certificate for CN=localhost, valid for two days; the
        // same password later opens the store and its key.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        // Draining the merged output first keeps keytool from blocking on a full pipe before
        // waitFor returns.
        keytool.getInputStream().readAllBytes();
        // Any other exit code means the keystore was not written and the load below would fail.
        assertTrue(keytool.waitFor() == 0);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        // Port 0 asks for any free port, read back through getLocalPort; a backlog of 1 is enough
        // for the single client.
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept and the handshake block, so the server side runs on its own thread while the
            // client handshakes on this one.
            Thread serverThread = new Thread(() -> {
                try (SSLSocket accepted = (SSLSocket) server.accept()) {
                    accepted.startHandshake();
                } catch (Exception expected) {
                    // the client aborts the handshake
                }
            });
            serverThread.start();
            try (SSLSocket client = (SSLSocket) new SdmSslSocketFactory().makeSSLSocketFactoryEnableVerify()
                    .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                SSLHandshakeException e = assertThrows(SSLHandshakeException.class, client::startHandshake);
                Throwable cause = e;
                // Walking the cause chain proves the handshake failed over the certificate, not
                // over some other TLS error, wherever the CertificateException is wrapped.
                while (cause != null && !(cause instanceof CertificateException)) {
                    cause = cause.getCause();
                }
                assertTrue("refused for its certificate: " + e, cause != null);
            }
            // Bounded join: a server thread stuck in accept or the handshake cannot hang the test
            // past 5 seconds.
            serverThread.join(5000);
        }
    }
}
