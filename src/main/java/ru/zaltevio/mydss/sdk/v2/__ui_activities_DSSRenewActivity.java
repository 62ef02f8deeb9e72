/*
 * Binds the renew view model to the shared credentials screen and, once credentials are accepted,
 * asks that view model to renew the user.
 */
package ru.zaltevio.mydss.sdk.v2;

public class  __ui_activities_DSSRenewActivity extends DssCredentialsActivity {

    @Override
    protected Class<__ui_viewmodels_DSSRenewViewModel> getViewModelClass() {
        return __ui_viewmodels_DSSRenewViewModel.class;
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        ((__ui_viewmodels_DSSRenewViewModel) getViewModel()).renewUser();
    }
}
