/*
 * No-argument success, or a failure given only as a PCNetError; inherits task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCNetCallback extends PCTaskCallback {

    void success();

    void error(PCNetError netError);

}
