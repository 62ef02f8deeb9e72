/*
 * Runs after the renewed user is activated. If the renew request carries a new public key, it
 * registers that key with the server and continues in RenewRegisterCallback. Otherwise it goes
 * straight to finishRenew with RenewSymmetricCallback. Errors are posted to the caller's
 * PCRenewCallback, reached through the token and request callbacks.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCActivateCallback;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;

class RenewActivateCallback implements PCActivateCallback {

    final RenewTokenCallback tokenCallback;
    final PCUser user;

    RenewActivateCallback(RenewTokenCallback tokenCallback, PCUser user) {
        this.tokenCallback = tokenCallback;
        this.user = user;
    }

    @Override
    public void error(PCAbstractError error) {
        final PCRenewCallback renewCallback = tokenCallback.requestCallback.callback;
        PCSDK.postToCallbackThread(() -> renewCallback.error(error));
    }

    @Override
    public void success() {
        PcLogger.info(PCUsersManager.TAG, " -- renewed PCUser activated");
        if (tokenCallback.request.newPublicKey != null) {
            PcLogger.info(PCUsersManager.TAG, " -- STEP 6. Registering new public key");
            InteractionManager.getInstance().renewRegister(user, ByteConverter.byteToHex(tokenCallback.request.newPublicKey),
                    tokenCallback.request.newPublicKeySignature, new RenewRegisterCallback(this));
        } else {
            PcLogger.info(PCUsersManager.TAG, " -- STEP 6. Replacing old PCUser with a new one");
            PCUser newUser = user;
            // The renew transaction id becomes the new user's external key alias before the old
            // user is replaced; RenewRegisterCallback does the same on the other path.
            newUser.externalKeyAlias = tokenCallback.requestCallback.transactionId;
            PCUsersManager.finishRenew(tokenCallback.requestCallback.user, newUser,
                    tokenCallback.request, new RenewSymmetricCallback(this));
        }
    }
}
