package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSOperation;

/**
 * Operations list request callback, operation list will be delivered here.
 * <p>
 */
public interface DSSOperationsNetworkCallback extends DSSNetworkErrorHandler {
    /**
     * Called with the operations array once the list request succeeds.
     */
    void success(DSSOperation[] operations);
}
