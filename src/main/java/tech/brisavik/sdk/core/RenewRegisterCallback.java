/*
 * Handles the server's answer to registering the renewed public key. Errors go to the caller's
 * PCRenewCallback on the callback thread. On success it sets the transaction id as the new user's
 * external key alias and calls finishRenew with RenewReplaceCallback, which reports the final
 * result.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;

class RenewRegisterCallback implements PCRegisterCallback {

    final RenewActivateCallback activateCallback;

    RenewRegisterCallback(RenewActivateCallback activateCallback) {
        this.activateCallback = activateCallback;
    }

    @Override
    public void error(PCAbstractError error) {
        final PCRenewCallback renewCallback = activateCallback.tokenCallback.requestCallback.callback;
        PCSDK.postToCallbackThread(() -> renewCallback.error(error));
    }

    @Override
    public void success() {
        PcLogger.info(PCUsersManager.TAG, " -- Public key registered successfully");
        PcLogger.info(PCUsersManager.TAG, " -- STEP 7. Replacing old PCUser with a new one");
        PCUser newUser = activateCallback.user;
        newUser.externalKeyAlias = activateCallback.tokenCallback.requestCallback.transactionId;
        PCUsersManager.finishRenew(activateCallback.tokenCallback.requestCallback.user, newUser,
                activateCallback.tokenCallback.request, new RenewReplaceCallback(this));
    }
}
