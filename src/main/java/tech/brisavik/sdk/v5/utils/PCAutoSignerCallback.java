/*
 * Adds a no-argument success to PCErrorsCallback's combined PCError and PCNetError failure.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCAutoSignerCallback extends PCErrorsCallback {

    void success();

}
