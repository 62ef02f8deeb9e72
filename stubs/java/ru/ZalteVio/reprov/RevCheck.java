package ru.ZalteVio.reprov;

/**
 * Stand-in for the GOST crypto provider's revocation provider "RevCheck" (ru.ZalteVio.reprov.RevCheck). It offers no
 * algorithm: certificate paths are checked by the JDK's own PKIX, which reads the CRL settings the SDK sets.
 */
public final class RevCheck extends java.security.Provider {

    public RevCheck() {
        super("RevCheck", 1.0, "revocation checks by the JDK's PKIX");
    }
}
