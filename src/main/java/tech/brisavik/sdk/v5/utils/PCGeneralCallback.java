/*
 * Generic no-argument success added to PCErrorsCallback's combined PCError and PCNetError failure.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCGeneralCallback extends PCErrorsCallback {

    void success();

}
