package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSOperationsManager;

/**
 * Callbacks to handle the server responding to the request of approving the operations
 */
public interface DSSApproveRequestNetworkCallback  extends DSSAnyCallback {
    /**
     * Both outcomes receive the approve request that was processed.
     */
    void success(DSSOperationsManager.ApproveRequest approveRequest);
    void error(DSSOperationsManager.ApproveRequest approveRequest);
}
