package ru.ZalteVio.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for the GOST TLS provider "JTLS" (ru.ZalteVio.ssl.Provider), which no registry serves. Its one protocol,
 * "GostTLSv1.2", is handed on to the platform's TLS 1.2 over the key and trust managers it is given: the JDK's, or
 * Conscrypt where it comes first (as on Android and under Robolectric). The cipher suites are theirs, not GOST ones.
 */
public final class Provider extends java.security.Provider {

    public Provider() {
        super("JTLS", 1.0, "GostTLSv1.2 over the JDK's TLS 1.2");
        put("SSLContext.GostTLSv1.2", GostTls12.class.getName());
    }

    public static final class GostTls12 extends SSLContextSpi {

        private final SSLContext tls;

        public GostTls12() throws NoSuchAlgorithmException {
            tls = SSLContext.getInstance("TLSv1.2");
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
            tls.init(km, tm, random);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return tls.getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return tls.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return tls.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return tls.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return tls.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return tls.getClientSessionContext();
        }
    }
}
