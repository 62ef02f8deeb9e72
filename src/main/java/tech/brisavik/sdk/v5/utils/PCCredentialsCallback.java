/*
 * Delivers a token string on success, or a PCAbstractError, with PCTaskCallback's task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCCredentialsCallback extends PCTaskCallback {

    void success(String token);

    void error(PCAbstractError error);

}
