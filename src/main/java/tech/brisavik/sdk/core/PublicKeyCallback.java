/*
 * Final step of PCAutoSigner.assignUser: once the autosign public key registers, it binds the user
 * with the original callback. On failure it reports only the network error, leaving the signer's
 * state as applySettings left it.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.PCAutoSignerCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class PublicKeyCallback implements PCNetCallback {
    final ScoringCallback scoringCallback;

    PublicKeyCallback(ScoringCallback scoringCallback) {
        this.scoringCallback = scoringCallback;
    }

    @Override
    public void error(PCNetError pcNetError) {
        PcLogger.error("PCAutoSigner", "register autosign public key failed");
        PCAutoSignerCallback callback = scoringCallback.callback;
        PCSDK.postToCallbackThread(() -> callback.error(null, pcNetError));
    }

    @Override
    public void success() {
        PcLogger.verbose("PCAutoSigner", "register public key successful");
        scoringCallback.signer.bindUser(scoringCallback.user, scoringCallback.callback);
    }
}
