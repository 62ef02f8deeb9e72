package ru.ZalteVio.ssl.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the GOST TLS provider's context builder (ru.ZalteVio.ssl.util.TLSContext): a client context of the
 * given provider and protocol that trusts the roots of the given store (PKIX path validation), with the given key
 * managers (none: no client certificate).
 */
public final class TLSContext {

    private TLSContext() {
    }

    public static SSLContext initClientSSL(String provider, String protocol, KeyStore trustStore, KeyManager[] keyManagers)
            throws GeneralSecurityException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(trustStore);
        SSLContext context = SSLContext.getInstance(protocol, provider);
        context.init(keyManagers, trust.getTrustManagers(), null);
        return context;
    }
}
