/*
 * Screen that reacts to security-warning states coming from its view model. On creation it
 * inflates its layout and keeps the blocking-reason label and back button. It themes the root when
 * an appearance is configured and wires the back button to the normal back action. Later states
 * either hide those two views and add a non-cancelable warning dialog by tag, or reveal them with
 * the view model's blocking reason. The state handler uses the fields stored at creation, so it
 * needs onCreateDSSActivity to have run first.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

public final class  __ui_activities_DSSSecurityWarningsActivity extends DssActivity {

    private TextView blockingReasonLabel;
    private AppCompatTextView backButton;

    @Override
    public Class<__ui_viewmodels_DSSSecurityWarningsViewModel> getViewModelClass() {
        return __ui_viewmodels_DSSSecurityWarningsViewModel.class;
    }

    @Override
    protected void onCreateDSSActivity() {
        // The view is inflated with no parent, so layout params on the root element are not
        // applied. It becomes the content view only at the end, after theming and listener setup.
        @SuppressLint("InflateParams") View rootView = getLayoutInflater().inflate(R.layout.dsssdk_activity_security_warnings, null, false);
        blockingReasonLabel = rootView.findViewById(R.id.dsssdk_label_blocking_reason);
        backButton = rootView.findViewById(R.id.dsssdk_button_back);
        Appearance appearance = _MyDssCore.getAppearance();
        if (appearance != null) {
            appearance.applyTheme(rootView, appearance.views.screenBackground);
        }
        backButton.setOnClickListener(v -> onBackPressed());
        setContentView(rootView);
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        // States 1-4 show the security warning dialog, state 5 shows the blocking reason
        switch (state) {
            case 1: {
                blockingReasonLabel.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                DialogFragment fragment = new __ui_dialogs_DSSSecurityWarningDialogFragment();
                // The dialog is not cancelable, so back or an outside tap cannot dismiss the
                // warning. commitAllowingStateLoss lets the transaction go through even after the
                // activity state has been saved.
                fragment.setCancelable(false);
                fragmentManager
                        .beginTransaction()
                        .add(fragment, "dialog_security_warning_fragment_tag")
                        .commitAllowingStateLoss();
            } break;
            case 2: {
                blockingReasonLabel.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                DialogFragment fragment = new __ui_dialogs_DSSSecurityWarningDialogFragment();
                fragment.setCancelable(false);
                fragmentManager
                        .beginTransaction()
                        .add(fragment, "dialog_security_warning_fragment_tag")
                        .commitAllowingStateLoss();
            } break;
            case 3:
            case 4: {
                blockingReasonLabel.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                DialogFragment fragment = new __ui_dialogs_DSSSecurityWarningDialogFragment();
                fragment.setCancelable(false);
                fragmentManager
                        .beginTransaction()
                        .add(fragment, "dialog_security_warning_fragment_tag")
                        .commitAllowingStateLoss();
            } break;
            case 5: {
                // State 5 reveals the label and back button that the earlier states hide, and
                // fills the label from the view model. Theming is reapplied only when an
                // appearance exists.
                blockingReasonLabel.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                blockingReasonLabel.setText(((__ui_viewmodels_DSSSecurityWarningsViewModel) viewModel).getBlockingReason());
                if (_MyDssCore.getAppearance() != null) {
                    _MyDssCore.getAppearance().applyTheme(blockingReasonLabel, _MyDssCore.getAppearance().labels.descriptionText);
                    _MyDssCore.getAppearance().applyTheme(backButton, _MyDssCore.getAppearance().buttons.primaryButton);
                }
            } break;
        }
    }
}
