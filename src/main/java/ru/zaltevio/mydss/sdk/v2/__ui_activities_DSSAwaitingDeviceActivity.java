package ru.zaltevio.mydss.sdk.v2;

/**
 * Approves or rejects another device of the account: scans its QR code (state -21), then shows
 * its data for the user's decision (state 1).
 */
public final class __ui_activities_DSSAwaitingDeviceActivity extends DSSScannerHost {

    @Override
    protected Class<__ui_viewmodels_DSSAwaitingDeviceViewModel> getViewModelClass() {
        return __ui_viewmodels_DSSAwaitingDeviceViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        // The host handles its shared states first, including the scanner's, before this screen
        // reacts to its own.
        super.onViewModelStateReceived(state);
        if (state == 1) {
            showFragment(new __ui_fragments_DSSProfileFragment());
        }
    }

    /**
     * Runs once the key is open, so the approval or rejection is sent with the user's credentials.
     */
    @Override
    protected void onCorrectCredentialsProvided() {
        ((__ui_viewmodels_DSSAwaitingDeviceViewModel) viewModel).processDevice();
    }
}
