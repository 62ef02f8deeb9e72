/*
 * Registration screen that swaps the displayed fragment as its view model reports states, after
 * the scanner host has handled each state first. Any state other than 1 or 2 changes no fragment
 * here. When the host signals correct credentials, registration is triggered on the view model.
 */
package ru.zaltevio.mydss.sdk.v2;

public final class  __ui_activities_DSSRegistrationActivity extends DSSScannerHost {

    @Override
    protected Class<__ui_viewmodels_DSSRegistrationViewModel> getViewModelClass() {
        return __ui_viewmodels_DSSRegistrationViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        super.onViewModelStateReceived(state);
        // 1: password creation, 2: waiting for the device to be confirmed
        switch (state) {
            case 1: {
                showFragment(new __ui_fragments_DSSCreatePasswordFragment());
            } break;
            case 2: {
                showFragment(new __ui_fragments_DSSAwaitingDeviceFragment());
            } break;
        }
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        ((__ui_viewmodels_DSSRegistrationViewModel) viewModel).registerUser();
    }
}
