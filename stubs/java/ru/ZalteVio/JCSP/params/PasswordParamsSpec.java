package ru.ZalteVio.JCSP.params;

import java.security.spec.AlgorithmParameterSpec;

/** Stand-in for the GOST crypto provider's key-container password parameter (ru.ZalteVio.JCSP.params.PasswordParamsSpec). */
public final class PasswordParamsSpec implements AlgorithmParameterSpec {

    private final char[] password;

    public PasswordParamsSpec(char[] password) {
        this.password = password.clone();
    }
}
