/*
 * Continues a user renewal after the new user has been stored. On success, it lists the old user's
 * devices and passes this object and the stored user to a DeviceListCallback. A storage error of
 * either kind ends the renewal by reporting it unchanged to the caller's original callback, held
 * by the RenewUserCallback.
 */
package ru.zaltevio.mydss.sdk.v2;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

class StoreUserCallback implements DSSUserCallback {

    final String keyName;

    final RenewUserCallback renewCallback;

    StoreUserCallback(RenewUserCallback renewCallback, String keyName) {
        this.renewCallback = renewCallback;
        this.keyName = keyName;
    }

    @Override
    public void success(DSSUser user) {
        // after the new user is stored, list the devices of the old user
        DSSDevicesManager.listDevices(renewCallback.oldUser,
                new DeviceListCallback(this, user));
    }

    /**
     * Reporting the error here ends the renewal, so the old user's devices are not listed.
     */
    @Override
    public void error(DSSError error) {
        CallbackInvoker.finishWithError(renewCallback.callback, error);
    }

    @Override
    public void error(DSSNetworkError error) {
        CallbackInvoker.finishWithError(renewCallback.callback, error);
    }
}
