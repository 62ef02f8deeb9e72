package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSDevicesManager;

/**
 * Callbacks to handle the server responding to the device creation or deletion operations
 */
public interface DSSDeviceApprovalCallback extends DSSErrorsHandler {
    /**
     * The server received the request; the resulting {@link DSSDevicesManager.Action} is passed here
     */
    void success(DSSDevicesManager.Action action);
}
