package tech.brisavik.sdk.core;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A simple implementation of PBKDF2 with SHA-256 hashing
 */
class Pbkdf2Implementation {

    /**
     * PBKDF2 key derivation with HMAC-SHA-256
     *
     * @return Derived key or null
     */
    public static byte[] deriveKey(byte[] P, byte[] S, int c, int dkLen) {
        // Any exception, including one from a null P or S, is logged and turns into a null result.
        try {
            if (PcLogger.dumpEnabled) {
                PcLogger.verbose("PBKDF2Implementation", "P = <" + P.length + " bytes>");
                PcLogger.verbose("PBKDF2Implementation", "S = " + ByteConverter.byteToHex(S));
            }
            PcLogger.verbose("PBKDF2Implementation", "c = " + c + "; dkLen = " + dkLen);

            // hLen = 32 (HMAC-SHA-256 output length)
            int hLen = 32;

            // Example: with dkLen = 40 and hLen = 32, l = 2 and r = 8. When dkLen = 0, l = 0 and
            // an empty key is returned.
            int l = (int) Math.ceil(dkLen / (double) hLen);
            int r = dkLen - (l - 1) * hLen;

            PcLogger.verbose("PBKDF2Implementation", "l = " + l + "; r = " + r);

            // compute T_1, ..., T_l
            byte[] T[] = new byte[l][];
            for (int i = 1; i <= l; i++) {
                T[i - 1] = computeBlock(P, S, c, i);
                if (PcLogger.dumpEnabled)
                    PcLogger.verbose("PBKDF2Implementation", "Adding T[" + i + "] = <" + T[i - 1].length + " bytes>");
            }

            // the last block only contributes r bytes instead of hLen
            byte[] DK = new byte[dkLen];
            for (int i = 0; i < T.length; ++i) {
                // Block i goes at offset i * 32. Only the final block is cut to r bytes.
                System.arraycopy(T[i], 0, DK, i * hLen, (i == T.length - 1) ? r : hLen);
            }

            return DK;
        } catch (Exception e) {
            PcLogger.error("PBKDF2Implementation", "Caught exception computing PBKDF2, returning null instead of DK", e);
        }

        return null;
    }

    /**
     * If c is 1 or less, the loop below never runs and U_1 is returned as it is.
     */
    private static byte[] computeBlock(byte[] P, byte[] S, int c, int i) throws Exception {
        // U_1 = PRF(P, S || INT(i))
        // P = password (octet string)
        // S = salt (octet string)
        // c = iteration count
        // i = block index
        // Returns: U_1 xor U_2 xor ... xor U_c

        byte[] _newS = new byte[S.length + 4];
        System.arraycopy(S, 0, _newS, 0, S.length);

        // The block index is appended as a 4-byte big-endian integer. For example, i = 1 gives the
        // bytes 00 00 00 01.
        _newS[S.length] = (byte) ((i >> 24) & 0xFF);
        _newS[S.length + 1] = (byte) ((i >> 16) & 0xFF);
        _newS[S.length + 2] = (byte) ((i >> 8) & 0xFF);
        _newS[S.length + 3] = (byte) ((i) & 0xFF);

        // Set up all intermediate arrays
        byte[] U_c;
        byte[] U_c_1;
        byte[] T;

        // Compute U_1
        U_c = hmacSha256(P, _newS);
        T = U_c;

        // Compute intermediate blocks U_2, ..., U_c
        for (int j = 2; j <= c; j++) {
            // U_j = PRF(P, U_{j-1}) -- note this is the same hmac by
            // repeated application until count iterations (xor-ed between
            // iterations)..
            U_c_1 = U_c;
            U_c = hmacSha256(P, U_c_1);
            T = xorBytes(T, U_c);
        }

        return T;

    }

    // Perform HMAC-SHA-256 on the input
    private static byte[] hmacSha256(byte[] key, byte[] input) throws Exception {

        Mac hmac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
        hmac.init(secretKey);

        return hmac.doFinal(input);
    }

    /**
     * Both arrays are expected to have the same length. Here they are always 32-byte HMAC outputs.
     */
    private static byte[] xorBytes(byte[] t_1, byte[] t_2) {

        byte[] res = new byte[t_1.length];

        for (int i = 0; i < t_1.length; ++i) {
            res[i] = (byte) (t_1[i] ^ t_2[i]);
        }

        return res;
    }
}
