package ru.ZalteVio.ssl.util;

/**
 * Stand-in for the GOST TLS provider's settings (ru.ZalteVio.ssl.util.cpSSLConfig): records the crypto provider that
 * TLS is to use. The stand-in's TLS is the JDK's, which takes its crypto from the JDK's own providers.
 */
public final class cpSSLConfig {

    private static volatile String defaultSSLProvider;

    private cpSSLConfig() {
    }

    public static void setDefaultSSLProvider(String provider) {
        defaultSSLProvider = provider;
    }
}
