/*
 * Defines the encrypt, decrypt and key-management calls that a hardware-backed key store
 * implements, sharing one key alias and one fair single-permit semaphore across every instance.
 */
package tech.brisavik.sdk.core;

import java.util.concurrent.Semaphore;

abstract class SecureKeyStorage {
    /**
     * Fixed once at class load by SdkUtils.isLegacy(); the two values name different KeyStore
     * entries.
     */
    static final String keyAlias = SdkUtils.isLegacy() ? "PayControlHWKey" : "PCSDKHWKey";
    /**
     * One permit with fair ordering, so only one crypto operation runs at a time across all
     * subclasses, served in arrival order.
     */
    protected static Semaphore lock = new Semaphore(1, true);

    protected abstract boolean deleteKey();
    protected abstract byte[] decrypt(byte[] data);
    protected abstract byte[] decryptUnpadded(byte[] data);
    protected abstract byte[] encrypt(byte[] data);
    protected abstract byte[] encryptAlt(byte[] data);
    protected abstract boolean isReady();
}
