package ru.ZalteVio.JCSP.tools;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.ProviderException;

import org.bouncycastle.util.encoders.Hex;

import ru.ZalteVio.JCSP.JCSP;

/**
 * Stand-in for the GOST crypto provider's self-test (ru.ZalteVio.JCSP.tools.SelfTester_JavaCSP): check() runs the
 * GOST R 34.11-2012 (256) known-answer test of the standard's first message; checkClass refuses any class until it
 * has passed.
 */
public final class SelfTester_JavaCSP {

    private static volatile boolean passed;

    private SelfTester_JavaCSP() {
    }

    public static void check() throws GeneralSecurityException {
        byte[] m1 = "012345678901234567890123456789012345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
        byte[] h = MessageDigest.getInstance("GOST3411_2012_256", new JCSP()).digest(m1);
        if (!MessageDigest.isEqual(h, Hex.decode("9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500"))) {
            throw new ProviderException("GOST R 34.11-2012 self-test failed");
        }
        passed = true;
    }

    public static void checkClass(Class<?> cls) {
        if (!passed) {
            throw new ProviderException("Self-test has not passed, " + cls.getName() + " refused");
        }
    }
}
