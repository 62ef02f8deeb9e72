package ru.zaltevio.mydss.sdk.v2;

import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;

/**
 * Devices manager
 */
@SuppressWarnings("unused")
public final class DSSDevicesManagerNonQual extends CallbackInvoker {
    /**
     * Approves device if it is in suitable state
     *
     * @param user {@link DSSUser}
     * @param device {@link DSSDevice}
     * @param callback {@link DSSNetworkCallback}
     */
    public static void approve(DSSUser user, DSSDevice device, DSSNetworkCallback callback) {
        DssLog.invoked("DSSDevicesManagerNonQual", "approve() for " + user + "; device = " + device);
        // The status check uses the locally cached DSSDevice, which may be stale; refresh with
        // listDevices if the server state could have changed. A device whose status failed to
        // import is null here and is rejected with error 11.
        if (device.getStatus() != DSSDevice.DSSDeviceStatus.ApproveRequired) {
            finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_ERROR_UNSUSPECTED_STATUS));
            return;
        }
        // true means approve; reject passes false to the same server call.
        DSSNetworkManager.getInstance().approveDevice(user, device.getMyDSSKeyID(), true, callback);
    }

    /**
     * Rejects device if it is in suitable state
     *
     * @param user {@link DSSUser}
     * @param device {@link DSSDevice}
     * @param callback {@link DSSNetworkCallback}
     */
    public static void reject(DSSUser user, DSSDevice device, DSSNetworkCallback callback) {
        DssLog.invoked("DSSDevicesManagerNonQual", "reject() for " + user + "; device = " + device);
        if (device.getStatus() != DSSDevice.DSSDeviceStatus.ApproveRequired) {
            finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_ERROR_UNSUSPECTED_STATUS));
            return;
        }
        DSSNetworkManager.getInstance().approveDevice(user, device.getMyDSSKeyID(), false, callback);
    }
}
