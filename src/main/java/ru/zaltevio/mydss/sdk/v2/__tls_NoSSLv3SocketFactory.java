/*
 * Wraps a delegate socket factory: every createSocket overload lets the delegate build the socket
 * and passes it through withoutSslV3, which drops SSLv3 from an SSL socket's enabled protocols.
 * Cipher-suite queries and non-SSL sockets pass through unchanged.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory so that no socket it makes offers SSLv3.
 */
final class __tls_NoSSLv3SocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    __tls_NoSSLv3SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * The protocols are copied into an ArrayList because the list from Arrays.asList cannot
     * shrink, and setEnabledProtocols is called only when SSLv3 was present. Example: enabled
     * {TLSv1.2, SSLv3} becomes {TLSv1.2}, while {TLSv1.2} is left as it is.
     */
    private static Socket withoutSslV3(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            if (protocols.remove("SSLv3")) {
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is still unconnected, so its protocols are narrowed before the caller
        // connects and before any handshake can offer SSLv3.
        return withoutSslV3(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose is passed to the delegate as
        // given.
        return withoutSslV3(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return withoutSslV3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return withoutSslV3(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return withoutSslV3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return withoutSslV3(delegate.createSocket(address, port, localAddress, localPort));
    }
}
