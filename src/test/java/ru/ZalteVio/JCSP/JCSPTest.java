package ru.ZalteVio.JCSP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import ru.ZalteVio.JCP.spec.NameAlgIdSpec;
import ru.ZalteVio.JCSP.params.PasswordParamsSpec;

/** The GOST provider stand-in, asked by the names the SDK uses (MyDss.initRNG, CryptoHelper3). */
public class JCSPTest {

    private final JCSP provider = new JCSP();

    @Test
    public void signsAndVerifiesWithAGost2012Key() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("GOST3410_2012_256", provider);
        generator.initialize(new NameAlgIdSpec("AlgIdSpec"));
        generator.initialize(new PasswordParamsSpec("password".toCharArray()));
        KeyPair pair = generator.generateKeyPair();
        byte[] data = "document".getBytes(StandardCharsets.UTF_8);

        Signature signature = Signature.getInstance("GOST3411_2012_256withGOST3410_2012_256", provider);
        signature.initSign(pair.getPrivate());
        signature.update(data);
        byte[] signed = signature.sign();

        signature.initVerify(pair.getPublic());
        signature.update(data);
        assertTrue(signature.verify(signed));
        signature.initVerify(generator.generateKeyPair().getPublic());
        signature.update(data);
        assertFalse(signature.verify(signed));
    }

    /** GOST R 34.11-2012 example 1 and the HMAC example of R 50.1.113-2016. */
    @Test
    public void digestAndHmacGiveTheStandardVectors() throws Exception {
        byte[] m1 = "012345678901234567890123456789012345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(Hex.decode("9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500"),
                MessageDigest.getInstance("GOST3411_2012_256", provider).digest(m1));

        Mac mac = Mac.getInstance("HMAC_GOSTR3411_2012_256", provider);
        mac.init(new SecretKeySpec(Hex.decode("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"), "GOST28147"));
        assertArrayEquals(Hex.decode("a1aa5f7de402d7b3d323f2991c8d4534013137010a83754fd0af6d7cd4922ed9"),
                mac.doFinal(Hex.decode("0126bdb87800af214341456563780100")));
    }
}
