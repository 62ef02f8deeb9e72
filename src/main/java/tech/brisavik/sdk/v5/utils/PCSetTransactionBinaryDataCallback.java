/*
 * No-argument success or PCError failure; it has no task hooks and no progress updates.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCSetTransactionBinaryDataCallback {

    void success();

    void error(PCError error);

}
