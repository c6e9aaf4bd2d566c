/*
 * Checks that AllowX509TrustManager rejects an expired self-signed certificate and logs the
 * CertificateExpiredException, both when called directly and through the SSLSocketFactory it
 * provides. It also checks that allowAllSSL replaces the process-wide default HttpsURLConnection
 * factory.
 */
package com.common.android.utils;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.common.android.SdkTestSupport;

import org.junit.Test;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TrustManagerTest extends SdkTestSupport {

    /** A key store holding a self-signed certificate that expired yesterday. */
    private static KeyStore expiredSelfSigned() throws Exception {
        return keyStore("-dname", "CN=localhost", "-startdate", "-3d", "-validity", "1");
    }

    @Test
    public void aRejectedChainStaysRejectedAndItsFaultsAreLogged() throws Exception {
        X509Certificate cert = (X509Certificate) expiredSelfSigned().getCertificate("test");
        // checkServerTrusted must throw the failure to its caller; logging it alone is not enough.
        assertThrows(CertificateException.class, () -> new AllowX509TrustManager().checkServerTrusted(new X509Certificate[]{cert}, "RSA"));
        assertTrue(log("AllowX509TrustManager").contains("CertificateExpiredException"));
    }

    @Test
    public void theSocketFactoryHandshakesThroughThisTrustManager() throws Exception {
        KeyStore store = expiredSelfSigned();
        // Only the server side gets the key store, so it presents the expired certificate. The
        // client uses only the factory from AllowX509TrustManager, so a failed handshake shows
        // that factory runs the same check.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret1".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0)) {
            // accept() and the handshake block, so they run on their own thread. Server errors are
            // ignored because that side fails once the client aborts.
            Thread accept = new Thread(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                } catch (Exception ignored) {
                }
            });
            accept.start();
            SSLSocketFactory factory = AllowX509TrustManager.getSSLSocketFactory();
            try (SSLSocket client = (SSLSocket) factory.createSocket("127.0.0.1", server.getLocalPort())) {
                assertThrows(javax.net.ssl.SSLException.class, client::startHandshake);
            }
            // The join waits at most 5000 ms, so a stuck server thread cannot hang the test.
            accept.join(5000);
        }
        assertTrue(log("AllowX509TrustManager").contains("CertificateExpiredException"));

        // allowAllSSL changes a process-wide default, so the earlier factory is put back and later
        // tests are not affected.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        AllowX509TrustManager.allowAllSSL();
        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
        HttpsURLConnection.setDefaultSSLSocketFactory(before);
        assertSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
