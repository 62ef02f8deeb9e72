package ru.zaltevio.mydss.sdk.v2;

import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkErrorHandler;

/**
 *  Callback called after getting the operations history.
 *
 */
public interface DSSOperationsHistoryCallback extends DSSNetworkErrorHandler {
    /**
     * Called when the operations history has been successfully retrieved.
     *
     * @param operationsHistory the obtained operations history
     */
    abstract void success(DSSOperationsHistory operationsHistory);
}
