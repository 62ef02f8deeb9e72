/*
 * Receives the public key as a byte array, or a PCAbstractError; PCKeysProcessor.getPublicKey
 * takes this type.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCGetPublicKeyCallback {

    void success(byte[] publicKeyBytes);

    void error(PCAbstractError error);

}
