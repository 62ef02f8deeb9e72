package ru.ZalteVio.JCP.spec;

import java.security.spec.AlgorithmParameterSpec;

/** Stand-in for the GOST crypto provider's named key-container parameter (ru.ZalteVio.JCP.spec.NameAlgIdSpec). */
public final class NameAlgIdSpec implements AlgorithmParameterSpec {

    private final String name;

    public NameAlgIdSpec(String name) {
        this.name = name;
    }
}
