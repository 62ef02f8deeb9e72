package ru.zaltevio.mydss.sdk.v2;

import ru.zaltevio.mydss.sdk.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;

/**
 * Last step of the renewal: once the old user's devices are listed, the old device is revoked and
 * the new user takes the name that was asked for. Errors go to the caller's original callback.
 */
class DeviceListCallback implements DSSDevicesNetworkCallback {

    /**
     * Holds the renewal state: the old user, the old key name and the caller's original callback
     * are all read through it.
     */
    final StoreUserCallback storeCallback;

    final DSSUser newUser;

    DeviceListCallback(StoreUserCallback storeCallback, DSSUser newUser) {
        this.storeCallback = storeCallback;
        this.newUser = newUser;
    }

    @Override
    public void success(DSSDevice[] devices) {
        RenewUserCallback renew = storeCallback.renewCallback;
        // The new key name comes from the store step and the old key name from the renewal step.
        DSSUsersManagerNonQual.revokeOldUserThenComplete(renew.oldUser, newUser,
                storeCallback.keyName, renew.keyName, renew.callback);
    }

    @Override
    public void error(DSSNetworkError error) {
        // A listing failure ends the whole renewal here, so no revocation is attempted.
        CallbackInvoker.finishWithError(storeCallback.renewCallback.callback, error);
    }
}
