/*
 * Static facade that creates a single AndroidKeyStoreStorage when it is first needed. It passes
 * key deletion, key preparation and all encrypt and decrypt calls to that instance.
 */
package tech.brisavik.sdk.core;

import android.content.Context;

public final class CryptoStoreUtils {
  private static SecureKeyStorage store;

  private CryptoStoreUtils() {
  }

  protected static boolean deleteKey(final Context context) {
    return getStore(context).deleteKey();
  }

  protected static void prepareKey(final Context context) {
    // Calls isReady only for its side effect and ignores the boolean result.
    getStore(context).isReady();
  }

  public static byte[] decode(final byte[] input) {
    return getStore(null).decrypt(input);
  }

  public static byte[] decodeWithSafePadding(final byte[] input) {
    return getStore(null).decryptUnpadded(input);
  }

  public static byte[] encode(final byte[] input) {
    return getStore(null).encrypt(input);
  }

  public static byte[] encodeWithSafePadding(final byte[] input) {
    return getStore(null).encryptAlt(input);
  }

  /**
   * Creates the store on the first call and returns that same instance to every later caller.
   */
  private static SecureKeyStorage getStore(final Context context){
    if (null == store){
        store=new AndroidKeyStoreStorage();
    }
    return store;
  }
}
