package ru.ZalteVio.JCSP;

import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jcajce.provider.asymmetric.ecgost12.KeyPairGeneratorSpi;

import ru.ZalteVio.JCP.spec.NameAlgIdSpec;
import ru.ZalteVio.JCSP.params.PasswordParamsSpec;

/**
 * Stand-in for the GOST crypto provider "JCSP" (ru.ZalteVio.JCSP.JCSP), which no registry serves. It offers the
 * algorithms the SDK asks for by name and hands each on to Bouncy Castle: GOST R 34.10-2012 (256) key pairs and
 * signatures, GOST R 34.11-2012 (256) digests and HMAC, and the "CertStore" key store (Bouncy Castle's BKS) that holds
 * the trusted roots.
 */
public final class JCSP extends java.security.Provider {

    public JCSP() {
        super("JCSP", 1.0, "GOST R 34.10/34.11-2012 over Bouncy Castle");
        put("KeyPairGenerator.GOST3410_2012_256", KeyPairGenerator2012_256.class.getName());
        put("Signature.GOST3411_2012_256withGOST3410_2012_256",
                "org.bouncycastle.jcajce.provider.asymmetric.ecgost12.ECGOST2012SignatureSpi256");
        put("MessageDigest.GOST3411_2012_256", "org.bouncycastle.jcajce.provider.digest.GOST3411$Digest2012_256");
        put("Mac.HMAC_GOSTR3411_2012_256", "org.bouncycastle.jcajce.provider.digest.GOST3411$HashMac2012_256");
        put("KeyStore.CertStore", "org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi$Std");
    }

    public static String getProductVersion() {
        return "1.0";
    }

    public static String getProductBuild() {
        return "0";
    }

    /** GOST R 34.10-2012 (256) key pairs on the parameter set tc26 256 A unless another is given. */
    public static final class KeyPairGenerator2012_256 extends KeyPairGeneratorSpi {

        public KeyPairGenerator2012_256() {
            try {
                super.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"), new SecureRandom());
            } catch (InvalidAlgorithmParameterException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            // A container name or its password: this provider's keys stay in memory, so neither changes the key.
            if (spec instanceof NameAlgIdSpec || spec instanceof PasswordParamsSpec) {
                return;
            }
            super.initialize(spec, random);
        }
    }
}
