package ru.zaltevio.mydss.sdk.v2.utils;

/**
 * Callbacks to handle the server responding on the list of versions of the API
 */
public interface DSSAPIVersionsCallback extends DSSNetworkErrorHandler {
    /**
     * Receives the list of API versions the server reports.
     */
    void success(String[] versions);
}
