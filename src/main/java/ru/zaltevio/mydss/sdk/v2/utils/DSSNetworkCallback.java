/*
 * Signals success without data; failures come through the inherited DSSNetworkErrorHandler.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

public interface DSSNetworkCallback extends DSSNetworkErrorHandler {

    void success();

}
