/*
 * Final callback of the renew path that registered a new public key. It receives finishRenew's
 * store result and posts either the error or the renewed user to the caller's PCRenewCallback,
 * reached through the register, activate, token and request callbacks.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;

class RenewReplaceCallback implements PCStoreCallback {

    final RenewRegisterCallback registerCallback;

    RenewReplaceCallback(RenewRegisterCallback registerCallback) {
        this.registerCallback = registerCallback;
    }

    @Override
    public void error(PCAbstractError error) {
        final PCRenewCallback renewCallback = registerCallback.activateCallback.tokenCallback.requestCallback.callback;
        PCSDK.postToCallbackThread(() -> renewCallback.error(error));
    }

    @Override
    public void success() {
        PcLogger.info(PCUsersManager.TAG, " -- Symmetric and asymmetric keys renewed successfully");
        final PCRenewCallback renewCallback = registerCallback.activateCallback.tokenCallback.requestCallback.callback;
        final PCUser newUser = registerCallback.activateCallback.user;
        PCSDK.postToCallbackThread(() -> renewCallback.success(newUser));
    }
}
