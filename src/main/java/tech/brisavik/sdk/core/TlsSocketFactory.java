/*
 * Wraps the socket factory of a given SSLContext and passes every socket it makes through
 * enableTls12. Cipher suite queries go straight to the wrapped factory.
 */
package tech.brisavik.sdk.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A SSLSocketFactory that will only create sockets which use tls 1.2.
 */
class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Created once in the constructor; every call is delegated to it.
     */
    private SSLSocketFactory factory;

    public TlsSocketFactory(SSLContext ctx) throws KeyManagementException, NoSuchAlgorithmException {
        factory = ctx.getSocketFactory();
    }

    /**
     * Force TLS 1.2 on this socket (only if it is an SSLSocket).
     */
    private Socket enableTls12(Socket socket) {
        // setEnabledProtocols replaces the whole list, so any other version the socket offered is
        // turned off. Sockets that are not SSLSockets pass through untouched.
        if (socket instanceof SSLSocket)
            ((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1.2"});
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTls12(factory.createSocket());
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites are not filtered; only the protocol version is restricted.
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s, then applies the same restriction.
        return enableTls12(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTls12(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTls12(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(factory.createSocket(address, port, localAddress, localPort));
    }
}
