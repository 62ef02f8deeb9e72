/*
 * Final callback of the renew path without a new public key. finishRenew's store result is posted
 * to the caller's PCRenewCallback, either as an error or as success with the renewed user held by
 * the activate callback.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;

class RenewSymmetricCallback implements PCStoreCallback {

    final RenewActivateCallback activateCallback;

    RenewSymmetricCallback(RenewActivateCallback activateCallback) {
        this.activateCallback = activateCallback;
    }

    @Override
    public void error(PCAbstractError error) {
        final PCRenewCallback renewCallback = activateCallback.tokenCallback.requestCallback.callback;
        PCSDK.postToCallbackThread(() -> renewCallback.error(error));
    }

    @Override
    public void success() {
        PcLogger.info(PCUsersManager.TAG, " -- Symmetric keys renewed successfully");
        final PCRenewCallback renewCallback = activateCallback.tokenCallback.requestCallback.callback;
        final PCUser newUser = activateCallback.user;
        PCSDK.postToCallbackThread(() -> renewCallback.success(newUser));
    }
}
