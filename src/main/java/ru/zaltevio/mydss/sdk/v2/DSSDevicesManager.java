package ru.zaltevio.mydss.sdk.v2;

import android.app.Activity;

import ru.zaltevio.mydss.sdk.v2.utils.DSSDeviceApprovalCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;

/**
 * Devices manager
 */
@SuppressWarnings("unused")
public final class DSSDevicesManager extends CallbackInvoker {
    /**
     * Approve or reject currently awaiting device
     *
     * @param activity {@link Activity}, may be null
     * @param user       {@link DSSUser}
     * @param callback {@link DSSDeviceApprovalCallback}
     */
    public static void processAwaitingDevice(Activity activity, DSSUser user, DSSDeviceApprovalCallback callback) {
        DssLog.invoked("DSSDevicesManager", "processAwaitingDevice() for " + user);
        // The callback is saved before the flow starts, so the coordinator has it when the
        // approval result arrives.
        SessionCoordinator.getInstance().saveCallback(callback);
        SessionCoordinator.getInstance().startAwaitingDevice(activity, user);
    }

    /**
     * Approve or reject currently awaiting device without an activity
     *
     * @param user       {@link DSSUser}
     * @param callback {@link DSSDeviceApprovalCallback}
     */
    public static void processAwaitingDevice(DSSUser user, DSSDeviceApprovalCallback callback) {
        // A null activity is passed through to the coordinator, which must handle running without
        // a UI host.
        processAwaitingDevice(null, user, callback);
    }

    /**
     * Receiving all of the devices registered
     *
     * @param user       {@link DSSUser}
     * @param callback {@link DSSDevicesNetworkCallback}
     */
    public static void listDevices(DSSUser user, DSSDevicesNetworkCallback callback) {
        DssLog.invoked("DSSDevicesManager", "listDevices() for " + user);
        DSSNetworkManager.getInstance().getDevices(user, callback);
    }

    /**
     * Revoking device specified
     *
     * @param user       {@link DSSUser}
     * @param device     {@link DSSDevice}
     * @param callback {@link DSSNetworkCallback}
     */
    public static void revoke(DSSUser user, DSSDevice device, DSSNetworkCallback callback) {
        DssLog.invoked("DSSDevicesManager", "revoke() for " + user + "; device id = " + device);
        // Only the device's internal key ID is sent; the device object is otherwise ignored, and a
        // null device throws here.
        DSSNetworkManager.getInstance().deleteDevice(user, device.myDSSKeyId, callback);
    }

    public enum Action {
        Approve,
        Reject
    }
}
