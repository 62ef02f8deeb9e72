/*
 * Adds NFC-flow state handling on top of DSSScannerHost, treating viewModel as an SdkNfcModel.
 * Each new state first goes to the parent's handler, then -30 asks the credentials fragment for
 * fingerprint registration, -25 shows that fragment, and -29 to -26 close with a general error. On
 * return from a pause it rechecks the state: without fingerprint support, or in states -29, -28 or
 * -26, it closes with an error, and in -25 a user no longer ready to sign is sent back to
 * credential entry.
 */
package ru.zaltevio.mydss.sdk.v2;

import androidx.fragment.app.Fragment;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

abstract class DssNfcActivity extends DSSScannerHost {

    /**
     * Set in onPause so the check in onResume runs only after a real pause, not on the first
     * resume after creation.
     */
    private boolean wasPaused = false;

    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wasPaused) {
            wasPaused = false;
            int state = ((SdkNfcModel) viewModel).getStateValue();
            if (((SdkNfcModel) viewModel).isFingerprintAvailable()) {
                boolean isReadyToSign = ((SdkNfcModel) viewModel).user.isReadyToSign();
                switch (state) {
                    case -29:
                    case -28:
                    case -26:
                        DssLog.error("DSSNfcActivity", "Wrong view model state: " + state);
                        ((SdkNfcModel) viewModel).closeWithError(new DSSError(DSSError.DSS_ERROR_GENERAL));
                        break;
                    // если не готов к подписанию, то придется повторно аутентифицироваться
                    case -25:
                        // Restores the earlier credentials type before posting -11, so credential
                        // entry uses it, and removes the current fragment first.
                        if (!isReadyToSign) {
                            ((SdkNfcModel) viewModel).credentialsType = ((SdkNfcModel) viewModel).previousCredentials;
                            removeCurrentFragment();
                            ((SdkNfcModel) viewModel).postState(-11);
                        }
                        break;
                    default:
                        // ничего не делаем
                        break;
                }
            } else {
                DssLog.error("DSSNfcActivity", "Wrong view model state: " + state);
                ((SdkNfcModel) viewModel).closeWithError(new DSSError(DSSError.DSS_ERROR_GENERAL));
            }
        }
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        // The parent reacts to the state first, then this class adds its own handling.
        super.onViewModelStateReceived(state);
        Fragment currentFragment = getCurrentFragment();
        switch (state) {
            case -30:
                if (currentFragment instanceof __ui_fragments_DSSCredentialsFragment) {
                    ((__ui_fragments_DSSCredentialsFragment) currentFragment)
                            .requestFingerprintForRegistration(
                                    getString(R.string.dsssdk_title_use_fingerprint),
                                    getString(R.string.dsssdk_message_use_fingerprint_pin),
                                    getString(R.string.dsssdk_action_no_thanks));
                }
                break;
            case -29:
            case -28:
            case -27:
            case -26:
                DssLog.error("DSSNfcActivity", "Wrong view model state: " + state);
                ((SdkNfcModel) viewModel).closeWithError(new DSSError(DSSError.DSS_ERROR_GENERAL));
                break;
            case -25:
                showFragment(new __ui_fragments_DSSCredentialsFragment());
                break;
            default:
                // ничего не делаем
                break;
        }
    }
}
