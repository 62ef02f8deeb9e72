package ru.ZalteVio.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Test;

import ru.ZalteVio.JCSP.JCSP;
import ru.ZalteVio.ssl.util.TLSContext;

/**
 * "GostTLSv1.2" through the stand-ins' public API, called as __tls_GostNetworkProvider calls it (registerProviders,
 * buildSslContext); that SDK class does not compile yet, so the test makes the same calls itself.
 */
public class GostTlsTest {

    @After
    public void removeProviders() {
        Security.removeProvider("JCSP");
        Security.removeProvider("JTLS");
    }

    /** The root the SDK loads is a fresh one; the JVM's own trust store knows only stubs/tls's root, which must not count. */
    @Test
    public void trustsAServerThatChainsToTheLoadedRootOnly() throws Exception {
        File loaded = new File(Files.createTempDirectory("tls").toFile(), "loaded.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                loaded.getPath(), "-storepass", "changeit", "-keyalg", "EC", "-dname", "CN=localhost", "-alias", "root")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());

        Security.addProvider(new JCSP());
        Security.addProvider(new Provider());
        KeyStore roots = KeyStore.getInstance("CertStore", "JCSP");
        roots.load(null, null);
        roots.setCertificateEntry("ca1", load(loaded).getCertificate("root"));
        SSLContext client = TLSContext.initClientSSL("JTLS", "GostTLSv1.2", roots, null);

        assertTrue(handshake(client, loaded));
        assertFalse(handshake(client, new File("stubs/tls/a.p12")));
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, "changeit".toCharArray());
        }
        return keys;
    }

    /** A TLS server on 127.0.0.1 with the key of the given store; whether the client's handshake with it succeeds. */
    private static boolean handshake(SSLContext client, File keyStore) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStore), "changeit".toCharArray());
        SSLContext server = SSLContext.getInstance("TLSv1.2");
        server.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread serving = new Thread(() -> {
            try (SSLSocket s = (SSLSocket) listener.accept()) {
                s.startHandshake();
            } catch (IOException ignored) {
                // the refused handshake
            }
        });
        serving.start();
        try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", listener.getLocalPort())) {
            s.startHandshake();
            return true;
        } catch (SSLHandshakeException e) {
            return false;
        } finally {
            listener.close();
            serving.join();
        }
    }
}
