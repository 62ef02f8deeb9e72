/*
 * Delivers operations as a String array, or a PCNetError; inherits task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCListOperationsCallback extends PCTaskCallback {

    void success(String[] operations);

    void error(PCNetError netError);

}
