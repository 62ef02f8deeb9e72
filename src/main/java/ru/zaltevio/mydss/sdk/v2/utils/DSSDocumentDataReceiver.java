package ru.zaltevio.mydss.sdk.v2.utils;

/**
 * Callbacks to handle the server responding on documents download requests
 */
public interface DSSDocumentDataReceiver extends DSSNetworkErrorHandler {
    /**
     * @param current number of bytes downloaded
     * @param total  expected number of bytes
     */
    default void onSomeBytesDownloaded(int current, int total) {
        // Do nothing
    }
}
