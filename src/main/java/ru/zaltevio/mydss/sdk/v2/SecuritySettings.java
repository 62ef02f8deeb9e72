package ru.zaltevio.mydss.sdk.v2;

/**
 * Key-storage settings of the token (NFC) flows: whose key pairs they look up and whether a token
 * PIN may be kept under OS (biometric) protection.
 */
abstract class SecuritySettings {
    /**
     * Owner id under which the token flows look up key pairs; null looks through all of them.
     */
    static String providerType;

    /**
     * When true, a token PIN may not be stored under OS (biometric) protection.
     */
    private static boolean denyStoreWithOSProtection;

    static boolean isDenyStoreWithOSProtection() {
        return denyStoreWithOSProtection;
    }
}
