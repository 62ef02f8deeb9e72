package ru.zaltevio.mydss.sdk.v2.utils;

/**
 * Network errors will be delivered here.
 * <p>
 */
public interface DSSNetworkErrorHandler extends DSSAnyCallback {
    /**
     * Called with the error when a network request fails.
     */
    void error(DSSNetworkError err);
}
