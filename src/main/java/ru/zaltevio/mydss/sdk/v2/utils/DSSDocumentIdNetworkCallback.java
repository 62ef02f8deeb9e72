/*
 * Delivers a document id on success; progress reports are ignored unless overridden.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

public interface DSSDocumentIdNetworkCallback extends DSSNetworkErrorHandler {
    default void onSomeDataDownloaded(int percentage, int total) {
        // Do nothing
    }
    void success(String docId);
}
