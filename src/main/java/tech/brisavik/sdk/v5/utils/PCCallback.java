/*
 * Plain callback with a no-argument success, or a failure reported as a PCError; no task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCCallback {

    void success();

    void error(PCError error);

}
