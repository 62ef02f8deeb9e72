/*
 * Handles the scoring settings fetched for assignUser. It applies them, which rebuilds the
 * MobileSdk, then checks that the SDK was built and autosign is enabled before registering the
 * public key through PublicKeyCallback. Each failure posts one error to the caller's callback and
 * ends the chain.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.PCAutoSignerCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

class ScoringCallback implements PCAutoSigner.ScoringSettingsCallback {
    final PCAutoSigner signer;
    final PCAutoSignerCallback callback;
    final PCUser user;

    ScoringCallback(PCAutoSigner signer, PCAutoSignerCallback callback, PCUser user) {
        this.signer = signer;
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void onScoringSettings(ScoringConfig conf) {
        if (conf.getError().getType() != 0) {
            PCSDK.postToCallbackThread(() -> callback.error(conf.getError(), null));
            return;
        }
        // applySettings runs before the autosign check, so the settings and SDK are replaced even
        // when the user is rejected afterwards.
        signer.applySettings(user, conf);
        PcLogger.verbose("PCAutoSigner", "got scoring settings, everything is alright");
        if (signer.mobileSdk == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_SCORING_INIT_ERROR), null));
            return;
        }

        PcLogger.verbose("PCAutoSigner", "mobilesdk inited");
        if (!user.isAutosignEnabled()) {
            PcLogger.warn("PCAutoSigner", "autosign disabled");
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_AUTOSIGN_DISABLED), null));
            return;
        }
        PcLogger.debug("PCAutoSigner", "autosign enabled");

        PCUsersManager.registerAutoSignPublicKey(user, new PublicKeyCallback(this));
    }

    @Override
    public void error(PCNetError pcNetError) {
        PcLogger.error("PCAutoSigner", "Error getting scoring settings: " + pcNetError.getHTTPPayload());
        // Network failures reach the caller with a null PCError, so the caller must read the
        // PCNetError instead.
        PCSDK.postToCallbackThread(() -> callback.error(null, pcNetError));
    }
}
