/*
 * Derives a key of dkLen bytes with a PBKDF2-style loop whose pseudorandom function is
 * CryptoHelper3.gostHmac keyed by the password. Output is built in blocks of hLen = 32 bytes.
 * Block i runs the HMAC c times, starting from the salt plus the big-endian block index, and XORs
 * all rounds together. The blocks are concatenated and the last one is cut to size. deriveKey
 * wraps the work so that any exception becomes a logged null result.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.util.Arrays;

abstract class Pbkdf2 {
    private static byte[] prf(byte[] pwd, byte[] input) {
        return CryptoHelper3.gostHmac(pwd, input);
    }

    private static byte[] pbkdf2Block(byte[] pwd, byte[] salt, int c, int i) {
        // Builds the salt followed by the 1-based block index in four big-endian bytes; index 2
        // appends 00 00 00 02.
        byte[] si = new byte[salt.length + 4];
        System.arraycopy(salt, 0, si, 0, salt.length);
        si[salt.length] = (byte) ((i >> 24) & 0xff);
        si[salt.length + 1] = (byte) ((i >> 16) & 0xff);
        si[salt.length + 2] = (byte) ((i >> 8) & 0xff);
        si[salt.length + 3] = (byte) (i & 0xff);

        byte[] firstBlock = prf(pwd, si);
        byte[] u = firstBlock;
        byte[] r = firstBlock;

        // When c is 1 or less, only the first HMAC output is returned. Each further round feeds
        // the previous output back in and folds it into the running XOR.
        for (int j = 2; j <= c; ++j) {
            u = prf(pwd, u);
            r = xor(r, u);
        }

        return r;
    }

    /**
     * The result has the length of r; u must be at least as long, or the loop throws and deriveKey
     * turns that into null.
     */
    private static byte[] xor(byte[] r, byte[] u) {
        byte[] xor = new byte[r.length];
        for (int i = 0; i < r.length; ++i) {
            xor[i] = (byte) (r[i] ^ u[i]);
        }
        return xor;
    }

    /**
     * Returns null rather than throwing for any failure, including null arguments.
     */
    public static byte[] deriveKey(byte[] pwd, byte[] salt, int iterations, int dkLen) {
        try {
            return deriveKeyUnsafe(pwd, salt, iterations, dkLen);
        } catch (Exception e) {
            DssLog.error("PBKDF2Implementation", "Caught exception computing PBKDF2, returning null instead of DK", e);
            return null;
        }
    }

    private static byte[] deriveKeyUnsafe(byte[] pwd, byte[] salt, int iterations, int dkLen) {
        int hLen = 32;

        DssLog.verbose("PBKDF2Implementation", "c = " + iterations + "; dkLen = " + dkLen);

        // Gives the number of blocks and how many bytes the last one supplies. dkLen 40 gives l =
        // 2 and r = 8; dkLen 64 gives l = 2 and r = 32; dkLen 0 gives l = 0, so an empty key is
        // returned.
        int l = (int) Math.ceil((double) dkLen / (double) hLen);
        int r = dkLen - (l - 1) * hLen;

        DssLog.verbose("PBKDF2Implementation", "l = " + l + "; r = " + r);

        byte[] dk = new byte[dkLen];

        // pad pwd with zeros to the size of hlen
        if (pwd.length % hLen != 0) {
            // Extends the password with zeros to the next multiple of 32: 10 bytes become 32 and
            // 40 bytes become 64. A 32-byte or empty password is left as it is.
            byte[] paddedPwd = new byte[pwd.length + hLen - pwd.length % hLen];
            Arrays.fill(paddedPwd, (byte) 0);
            System.arraycopy(pwd, 0, paddedPwd, 0, pwd.length);
            pwd = paddedPwd;
        }

        for (int i = 1; i <= l; ++i) {
            byte[] t = pbkdf2Block(pwd, salt, iterations, i);
            // Each block contributes its full 32 bytes except the last, which supplies r bytes.
            // The HMAC output must hold at least 32 bytes for this copy to succeed.
            System.arraycopy(t, 0, dk, (i - 1) * hLen, i == l ? r : hLen);
        }

        return dk;
    }
}
