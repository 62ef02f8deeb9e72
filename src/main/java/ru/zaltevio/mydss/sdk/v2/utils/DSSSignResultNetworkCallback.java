/*
 * Callback that receives the array of sign results on success.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSOperationsManager;

public interface DSSSignResultNetworkCallback extends DSSErrorsHandler {
    void success(DSSOperationsManager.SignResults[] results);
}
