/*
 * Receives the processor's renew request and sends its HMAC and signature, with the hex-encoded
 * nonce, to the server. The reply goes to RenewTokenCallback, which keeps the request for the
 * later key registration and store steps. The fields hold the caller's callback, the old user and
 * the transaction id that later steps read back.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCRenewRequestCallback;

class RenewRequestCallback implements PCRenewRequestCallback {

    final RenewChallengeCallback challengeCallback;
    final PCUser user;
    final byte[] nonce;
    final String transactionId;
    final PCRenewCallback callback;

    RenewRequestCallback(RenewChallengeCallback challengeCallback, PCUser user, byte[] nonce, String transactionId, PCRenewCallback callback) {
        this.challengeCallback = challengeCallback;
        this.user = user;
        this.nonce = nonce;
        this.transactionId = transactionId;
        this.callback = callback;
    }

    @Override
    public void error(PCAbstractError error) {
        PCSDK.postToCallbackThread(() -> callback.error(error));
    }

    @Override
    public void success(PCRenewRequest request) {
        PcLogger.info(PCUsersManager.TAG, " -- Renew request is ready");
        PcLogger.info(PCUsersManager.TAG, " -- STEP 4. Sending HMAC and signature to get symmetric keys");
        InteractionManager.getInstance().renewResponse(user, ByteConverter.byteToHex(nonce), request.hmac, request.signature,
                new RenewTokenCallback(this, request));
    }
}
