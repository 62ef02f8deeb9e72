package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSOperationsHistory;

/**
 * Operations history callback, will receive operations history.
 * <p>
 */
public interface DSSOperationsHistoryCallback extends DSSNetworkErrorHandler {
    /**
     * Called with the operations history once the request succeeds.
     */
    void success(DSSOperationsHistory history);
}
