/*
 * Standalone callback with a no-argument success or a PCAbstractError failure, and no task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCAuthCallback {

    void success();

    void error(PCAbstractError error);

}
