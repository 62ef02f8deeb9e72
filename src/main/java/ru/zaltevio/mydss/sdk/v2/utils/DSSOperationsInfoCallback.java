package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSOperationInfo;

/**
 * List of operations, will be delivered here.
 * <p>
 */
public interface DSSOperationsInfoCallback extends DSSNetworkErrorHandler {
    /**
     * Called with the array of operation details once the request succeeds.
     */
    void success(DSSOperationInfo[] operations);
}
