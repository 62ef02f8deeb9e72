/*
 * Checks that values sealed by Base64Utils.protect come back through copyPrefix and decode, that
 * decode refuses a changed value, and that transformWithHardware is repeatable and differs from a
 * plain hash. AndroidKeyStoreProvider is installed before each test.
 */
package ru.zaltevio.mydss.sdk.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import androidkeystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Values the SDK keeps protected (wrong-attempt counts, policies, key blobs) come back as they went in. */
@RunWith(RobolectricTestRunner.class)
public class Base64UtilsTest {

    @Before
    public void deviceKeyStore() {
        // Runs before each test, so the keystore provider is in place for every sealing and
        // derivation call below.
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void protectedValueComesBackUnprotected() {
        byte[] count = ByteUtils.intToBytes(3);
        byte[] sealed = Base64Utils.protect(count);
        // The first four sealed bytes must differ from the plain count, yet copyPrefix still
        // recovers the original 3 from the sealed array.
        assertFalse(Arrays.equals(count, Arrays.copyOf(sealed, count.length)));
        assertEquals(3, ByteUtils.bytesToInt(Base64Utils.copyPrefix(sealed, Integer.BYTES)));
        // Asked for six bytes from a four-byte encoding, decode pads the result with two trailing
        // zeros.
        assertArrayEquals(new byte[]{0, 0, 0, 3, 0, 0}, Base64Utils.decode(Base64Utils.encode(new byte[]{0, 0, 0, 3}), 6));

        // Flipping the lowest bit of the last sealed byte must make decode return null.
        sealed[sealed.length - 1] ^= 1;
        assertNull("a changed value is refused", Base64Utils.decode(sealed, 4));
        assertArrayEquals("nothing stored reads as zeros", new byte[8], Base64Utils.copyPrefix(null, Long.BYTES));
    }

    @Test
    public void derivationIsStableAndKeyed() {
        // The same input must give the same 32-byte output, a different input a different output,
        // and the output must not equal SHA-256 of the input, so the result is not just a plain
        // hash.
        byte[] pin = Base64Utils.transformWithHardware("user-1".getBytes());
        assertEquals(32, pin.length);
        assertArrayEquals(pin, Base64Utils.transformWithHardware("user-1".getBytes()));
        assertFalse(Arrays.equals(pin, Base64Utils.transformWithHardware("user-2".getBytes())));
        assertFalse(Arrays.equals(pin, CryptoHelper3.sha256("user-1".getBytes())));
    }
}
