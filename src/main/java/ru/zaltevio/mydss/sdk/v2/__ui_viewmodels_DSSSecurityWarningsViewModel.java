/*
 * Turns the security flags from the Intent into warning states shown one at a time in a fixed
 * order: development mode (1), root (2), no antivirus (3), spy apps (4). Dismissing a warning
 * clears its flag and resolves again, so the next flag still set is shown. When none is left, the
 * security check finishes. blockSDK instead moves to state 5 and reports the app as blocked.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.content.Intent;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

/**
 * Shows the security warnings (development mode, root, missing antivirus,
 * spy apps) and blocks the SDK on request.
 */
public final class __ui_viewmodels_DSSSecurityWarningsViewModel extends BaseDssViewModel {

    private boolean spyApps;
    private String blockingMessage;
    private boolean noAntivirus;
    private boolean developmentMode;
    private boolean rootWarning;

    /**
     * The message follows the current warning state. In state 1, blockingMessage keeps its earlier
     * value, which is null unless it was set before.
     */
    protected void blockSDK(Context context) {
        if (getStateValue() == 2) {
            blockingMessage = getString(R.string.dsssdk_message_blocked_due_root_detected);
        } else if (getStateValue() == 3) {
            blockingMessage = getString(R.string.dsssdk_message_blocked_due_no_antivirus);
        } else if (getStateValue() == 4) {
            blockingMessage = getString(R.string.dsssdk_message_blocked_due_no_antivirus);
        }

        setState(5);
        notifyAboutError(new DSSError(context, DSSError.DSS_ERROR_APP_IS_BLOCKED));
    }

    @Override
    protected boolean initialize(Intent intent) {
        if (intent == null) {
            return false;
        }
        developmentMode = intent.getBooleanExtra("dsssdk_extra_is_development_mode",
                false);
        rootWarning = intent.getBooleanExtra(
            "dsssdk_extra_is_root_warning"
        , false);
        noAntivirus = intent.getBooleanExtra(
                "dsssdk_extra_no_antivirus"
                , false);
        spyApps = intent.getBooleanExtra(
                "dsssdk_extra_spy_apps",
                false);
        return true;
    }


    /**
     * The order of the checks sets priority: with root and spy apps both set, the root warning
     * comes first.
     */
    @Override
    protected void resolveNextState() {
        if (developmentMode ) {
            setState(1);
        } else if (rootWarning) {
            setState(2);
        } else if (noAntivirus) {
            setState(3);
        } else if (spyApps) {
            setState(4);
        } else {
            setState(-1);
            SessionCoordinator.getInstance().finishSecurityCheck();
        }
    }


    /**
     * Handles warning pop-ups
     * @param dontAskMeAgain selected values must not be ask again
     */
    protected void skipWarning(boolean dontAskMeAgain) {
        // One slot per warning, indexed by state minus 1. Slot 0, for development mode, is never
        // set, and slots for other warnings stay false, so only the current choice is passed on.
        boolean[] doNotWarnAgain = new boolean[4];

        if (getStateValue() == 1) {
            developmentMode = false;
        } else if (getStateValue() == 2) {
            rootWarning = false;
            doNotWarnAgain[1] = dontAskMeAgain;
        } else if (getStateValue() == 3) {
            noAntivirus = false;
            doNotWarnAgain[2] = dontAskMeAgain;
        } else if (getStateValue() == 4) {
            spyApps = false;
            doNotWarnAgain[3] = dontAskMeAgain;
        }

        _MyDssCore core = _MyDssCore.getInstance();
        // Without a core instance the choice is not saved, and the flow stops at state -1 without
        // finishing the security check.
        if (core != null) {
            core.saveDoNotAskFlags(doNotWarnAgain);
            resolveNextState();
        } else {
            DssLog.error("DSSSecurityWarningsViewModel", "Lost SDK instance");
            setState(-1);
        }
    }


    protected String getBlockingReason() {
        return blockingMessage;
    }
}
