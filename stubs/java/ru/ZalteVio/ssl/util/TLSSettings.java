package ru.ZalteVio.ssl.util;

/**
 * Stand-in for the GOST TLS provider's validation setting (ru.ZalteVio.ssl.util.TLSSettings): records whether turning
 * certificate validation off is forbidden. The stand-in's TLS never turns it off, so validation holds either way.
 */
public final class TLSSettings {

    private static volatile boolean tlsProhibitDisabledValidation;

    private TLSSettings() {
    }

    public static void setTlsProhibitDisabledValidation(boolean prohibit) {
        tlsProhibitDisabledValidation = prohibit;
    }
}
