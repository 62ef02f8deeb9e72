package ru.zaltevio.mydss.sdk.v2;

/**
 * Hosts DSSCommonViewModel's operations on an account: password, new protection (state 1) or
 * restored account's password (state 4), the profile changes to accept (state 2), the
 * verification QR (state -21) and the token's PIN.
 */
public final class __ui_activities_DSSCommonActivity extends DssNfcActivity {

    @Override
    protected Class<__ui_viewmodels_DSSCommonViewModel> getViewModelClass() {
        return __ui_viewmodels_DSSCommonViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        // The host's shared states are handled first; only the screens this activity owns are
        // chosen below.
        super.onViewModelStateReceived(state);
        switch (state) {
            case 1:
            // A new protection method and a restored account's password share the create-password
            // screen.
            case 4:
                showFragment(new __ui_fragments_DSSCreatePasswordFragment());
                break;
            case 2:
                showFragment(new __ui_fragments_DSSProfileFragment());
                break;
        }
    }

    /**
     * The key is open now, so the chosen action can run.
     */
    @Override
    protected void onCorrectCredentialsProvided() {
        ((__ui_viewmodels_DSSCommonViewModel) viewModel).performAction();
    }
}
