/*
 * Declares static JNI methods together with integer status and algorithm constants, and loads the
 * native libraries that back them. loadLibraries must have returned true before any native method
 * is called, because an unbound native method throws UnsatisfiedLinkError. Array parameters such
 * as int[] errorCode, long[] containerHandle or long[] keyHandle are the only way Java lets the
 * native side hand back a second value next to the return value. The one piece of shared state is
 * the rootLibraryLoaded flag, which loadLibraries sets.
 */
package ru.zaltevio.mydss.sdk.v2.core;

import android.util.Log;

/**
 * Native library
 */
public class DSSNativeLibraryWrapper {
    public static final int ERROR_INVALID_PASSWORD = 6;
    public static final int ERROR_NOT_EXPORTABLE_KEY = 241;
    /**
     * This hex literal is above Integer.MAX_VALUE, so it is stored as the negative int -2146861052
     * with the same 32-bit pattern. Compare it as an int; widening it to long sign-extends it and
     * no longer equals 0x80098004L.
     */
    public static final int CALG_HMAC_SHA1 = 0x8009_8004;
    public static final int CALG_AES_128_CMAC = 0x0000_8014;
    public static final int CALG_GR3411_2012_256_HMAC = 0x0000_8034;

    /// Logging
    public static native void setLogLevel(int level);

    public static native int setLogDebugMessages(boolean debug);

    /// Interaction with device CSPs
    public static boolean rootLibraryLoaded = false;

    public static native int checkForRoot(Object[] o);

    public static native void closeContainer(long containerHandle, long csp);

    public static native String createKey(String oid, int type, boolean exportable, String pin, String subject, String keyContainerName, String signHashOid, int[] errorCode);

    public static native byte[] createVKO(String keyContainerName, int ktype, String containerPin, String pin, byte[] pubKeyBlob, int pubKeyLen, byte[] ukmBlob, int ukmLen, int keyParamSet, int[] errorCode);

    public static native int deleteKeyPair(String keyContainerName, int type, String pin);

    public static native int genNonce(byte[] derCAdES);

    public static native byte[] decryptCms(long containerHandle, long pin2, byte[] blob, int blobSz, int[] errorCode);

    public static native byte[] decryptData(byte[] key, int keyLen, byte[] data, int dataLen, int[] errorCode);

    public static native byte[] decryptEncryptedKey(long containerHandle, byte[] encryptedKey, int encryptedKeyLen, byte[] keyAgreeOid, int GR3411_2012_256_RC4_CRYPTO_PRO_A_ParamSet, int[] errorCode);

    public static native byte[] decryptXml(long containerHandle, long salt, int keyAgreeOid, byte[] data, int dataLen, byte[] byPin2, int pin2Len, int[] errorCode);

    public static native byte[] encryptData(byte[] key, int keyLen, byte[] clearText, int clearTextLen, int[] errorCode);

    public static native byte[] exportKey(long pfxData, byte[] password, int passwordLen, byte[] pfxLen, int openingSession, int openingSessionType, byte[] aliasBytes, int[] errorCode);

    public static native byte[] exportPFX(String keyName, int dn2bin, String oid, String password, byte[] dn2bin1, long optFunc, int[] errorCode);

    public static native int generateHMAC(long containerHandle, byte[] data, int dataLen, int hmacOid, byte[] hmac);

    public static native byte[] getCertificate(String keyAlias, int padct, String targetSubj, String targetProvChecksum, int[] errorCode);

    public static native byte[] getPublicKeyInfo(long containerHandle, int[] errorCode);

    public static native int getTransportKey(long[] containerHandle);

    public static native int importEncryptedKey(byte[] encryptedKey, int encryptedKeyLen, byte[] keyAgreeOid, byte[] publicKey, int publicKeyLen, long[] keyHandle, byte[] output);

    public static native int changePin(String certAlias, int timeout, String provChecksum, String oldPin, String newPin);

    public static native String[] listKeys(String provChecksum, int pinProtection, int[] errorCode);

    public static native int freeHandle(long handle);

    public static native int openContainer(String aliasName, int aliasNameSize, String containerPin, String targetSubj, long[] containerHandle);

    public static native byte[] sign(int encoding, long containerHandle, boolean useHsm, byte[] dataToSign, int dataToSignLen, int[] errorCode);

    public static native byte[] signCertificateRequest(String pin2, int pinLen, String oid, String containerPin, byte[] provChecksum, int containerType, int[] errorCode);

    public static native byte[] signCms(long containerHandle, long cadestype, boolean asPEM, byte[] dataToSign, int dataToSignLen, int[] errorCode);

    public static native int addEntropy(byte[] entropy);

    public static native int installCertificate(String pin, int padt, String targetSubj, String targetEntropy, byte[] cert, int encodedLen);

    public static native String importPFX(String pfx, String importPassword, boolean forceOpenPfx, byte[] targetSubj, byte[] targetEntropy, int originFactory, long flags, int[] importStatus, int[] openStatus);

    /**
     * Loads dsswrapper first and catches Throwable, because a missing library surfaces as
     * UnsatisfiedLinkError, an Error that catch Exception would miss. A repeat call is harmless,
     * since System.loadLibrary ignores later loads of the same name.
     */
    public static boolean loadLibraries() {
        try {
            System.loadLibrary("dsswrapper");
            Log.i(TAG, "Native libraries have been loaded");

            // The root library is optional: if it fails, only a warning is logged,
            // rootLibraryLoaded stays false, and the method still returns true.
            try {
                System.loadLibrary("root");
                rootLibraryLoaded = true;
            }
            catch (Throwable e) {
                Log.w(TAG, "libroot was not loaded");
            }

            return true;
        }
        catch (Throwable e) {
            Log.e(TAG, "Cannot load native library", e);
            return false;
        }
    }

    /**
     * Returns a fixed literal instead of querying the native side, so it does not show which
     * binary was actually loaded.
     */
    public static String getVersion() {
        return "2.1.732";
    }

    /**
     * A compile-time constant, so loadLibraries can use it above its declaration.
     */
    protected static final String TAG = "DSSMobileLibraryWrapper";
}
