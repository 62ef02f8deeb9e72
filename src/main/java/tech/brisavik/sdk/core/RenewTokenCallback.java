/*
 * Receives the renewed user from the server and activates it with the request's activation code
 * through PCUsersManager.activate, so the usual online and offline activation rules apply.
 * RenewActivateCallback continues the chain, and network errors go to the caller.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;

class RenewTokenCallback implements InteractionManager.RenewResponseCallback {

    final RenewRequestCallback requestCallback;
    final PCRenewRequest request;

    RenewTokenCallback(RenewRequestCallback requestCallback, PCRenewRequest request) {
        this.requestCallback = requestCallback;
        this.request = request;
    }

    @Override
    public void error(PCNetError error) {
        final PCRenewCallback renewCallback = requestCallback.callback;
        PCSDK.postToCallbackThread(() -> renewCallback.error(error));
    }

    @Override
    public void success(PCUser user) {
        PcLogger.info(PCUsersManager.TAG, " -- Successfully got new PCUser " + user);
        PcLogger.info(PCUsersManager.TAG, " -- STEP 5. Activating renewed PCUser");
        PCUsersManager.activate(user, request.activationCode, new RenewActivateCallback(this, user));

    }
}
