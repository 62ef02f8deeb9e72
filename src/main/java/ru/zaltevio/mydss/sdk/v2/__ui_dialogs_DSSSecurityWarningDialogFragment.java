/*
 * Shows a security warning dialog whose content depends on the warning state read from the
 * security-warnings view model. The root view comes from a custom layout registered for that
 * state's title resource, or else from the SDK default. mapViews binds the six views, and
 * initializeViews sets texts and visibility for the state, wires the two buttons to the view model
 * and applies the SDK appearance. Both buttons dismiss the dialog first and then report the user's
 * choice: no blocks the SDK, and yes skips the warning, passing the checkbox state.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.HashMap;

public final class __ui_dialogs_DSSSecurityWarningDialogFragment extends DssDialogFragment {

    private ConstraintLayout layout;

    private TextView titleLabel;
    private TextView messageLabel;

    private TextView yesButton;
    private TextView noButton;

    private CheckBox doNotAskAgainBox;

    @Override
    protected View getRootView(LayoutInflater inflater) {

        // A custom layout takes priority; the default security warning layout is inflated only
        // when no custom layout is registered for the current state.
        View view = inflateCustomLayout(inflater);

        if (view == null) {
            view = inflater.inflate(
                    layoutMapper.getDialogs().getSecurityWarningDialogLayoutId(),
                    null
            );
        }

        return view;
    }

    @Override
    protected void initializeViews() {
        DssLog.debug(
                "DSSSecurityWarningDialogFragment",
                "Working with state " + ((__ui_viewmodels_DSSSecurityWarningsViewModel) viewModel).getStateValue()
        );

        noButton.setOnClickListener(v -> {
            tryDismiss();
            ((__ui_viewmodels_DSSSecurityWarningsViewModel) viewModel).blockSDK(requireContext());
        });

        // The checkbox value is read at click time. In state 1 the box is hidden, but its checked
        // value is still passed.
        yesButton.setOnClickListener(v -> {
            tryDismiss();
            ((__ui_viewmodels_DSSSecurityWarningsViewModel) viewModel).skipWarning(doNotAskAgainBox.isChecked());
        });

        // 1 - development mode, 2 - root detected, 3 - no antivirus, 4 - spy apps detected
        switch (((__ui_viewmodels_DSSSecurityWarningsViewModel) viewModel).getStateValue()) {
            case 1: {
                // State 1 only informs the user: the yes button is the only one left, relabelled
                // OK, so the user can only acknowledge.
                doNotAskAgainBox.setVisibility(View.GONE);
                noButton.setVisibility(View.GONE);
                titleLabel.setText(R.string.dsssdk_dialog_development_mode);
                messageLabel.setText(R.string.dsssdk_message_development_mode);
                yesButton.setText(R.string.dsssdk_action_ok);
                break;
            }
            case 4:
            case 2:
            case 3: {

                // States 2 to 4 set the visibility and labels of the checkbox and both buttons
                // explicitly rather than relying on earlier visibility.
                doNotAskAgainBox.setVisibility(View.VISIBLE);
                noButton.setVisibility(View.VISIBLE);
                noButton.setText(R.string.dsssdk_action_no);
                yesButton.setVisibility(View.VISIBLE);
                yesButton.setText(R.string.dsssdk_action_yes);

                if (((__ui_viewmodels_DSSSecurityWarningsViewModel) viewModel).getStateValue()
                        == 2) {
                    titleLabel.setText(R.string.dsssdk_dialog_root_detected);
                    messageLabel.setText(R.string.dsssdk_message_root_detected);

                } else if (((__ui_viewmodels_DSSSecurityWarningsViewModel) viewModel).getStateValue()
                        == 3) {
                    titleLabel.setText(R.string.dsssdk_dialog_no_antivirus);
                    messageLabel.setText(R.string.dsssdk_message_no_antivirus);
                } else if (((__ui_viewmodels_DSSSecurityWarningsViewModel) viewModel).getStateValue()
                        == 4){
                    titleLabel.setText(R.string.dsssdk_dialog_spy_apps_detected);
                    HashMap<String,String> spyApps =
                            _MyDssCore.getInstance().getSpyApps();
                    StringBuilder mess = new StringBuilder();
                    int i = 1;
                    // HashMap iteration order is unspecified, so the numbering follows map order,
                    // not insertion order. Each entry adds a line with the value, a dash, then the
                    // key. With two entries the text is a newline, "1. ", the first value, " - ",
                    // the first key, and then the same with "2. ".
                    for (String key : spyApps.keySet()){
                        mess.append("\n").append(i).append(". ").append(spyApps.get(key)).append(" - ").
                                append(key);
                        i++;
                    }
                    // The built list is passed as the format argument of the localized message. An
                    // empty map gives an empty list.
                    String message = String.format(getString(R.string.dsssdk_message_spy_apps_detected), mess);
                    messageLabel.setText(message);
                }
                break;
            }
            default: {
                // Any other state value dismisses the dialog, and the appearance block below still
                // runs.
                tryDismiss();
                break;
            }
        }

        Appearance appearance = _MyDssCore.getAppearance();
        // Theming needs an appearance from the SDK core and is skipped when
        // layoutMapper.isChanged() returns true.
        if (appearance != null && !layoutMapper.isChanged()) {
            appearance.applyTheme(layout, appearance.views.dialogLayout);

            appearance.applyTheme(titleLabel, appearance.labels.title);
            appearance.applyTheme(messageLabel, appearance.labels.message);

            appearance.applyTheme(yesButton, appearance.buttons.yes);
            appearance.applyTheme(noButton, appearance.buttons.no);
            appearance.applyTheme(doNotAskAgainBox, appearance.buttons.checkBox);
        }
    }

    @Override
    protected boolean mapViews() {
        // A ClassCastException means a view with one of these ids has a different type than its
        // field, as in a mismatched custom layout. Mapping then fails with false.
        try {
            layout = rootView.findViewById(R.id.dsssdk_layout_security_warning);

            titleLabel = rootView.findViewById(R.id.dsssdk_label_warning_title);
            messageLabel = rootView.findViewById(R.id.dsssdk_label_warning_message);

            yesButton = rootView.findViewById(R.id.dsssdk_button_yes);
            noButton = rootView.findViewById(R.id.dsssdk_button_no);

            doNotAskAgainBox = rootView.findViewById(R.id.dsssdk_checkbox_do_not_ask_again);
        } catch (ClassCastException e) {
            DssLog.error("DSSSecurityWarningDialogFragment", "Error custom mapping view", e);
            return false;
        }

        // The final result comes from isMappingAllSdkViews over all six views.
        return isMappingAllSdkViews(layout, titleLabel, messageLabel, yesButton, noButton,
                doNotAskAgainBox);
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // Brings every view back to visible and resets the checkbox label to its default, undoing
        // any hiding done for a state.
        titleLabel.setVisibility(View.VISIBLE);
        messageLabel.setVisibility(View.VISIBLE);
        doNotAskAgainBox.setText(R.string.dsssdk_label_do_not_ask_again);
        doNotAskAgainBox.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
    }

    private View inflateCustomLayout(LayoutInflater inflater) {

        int currentStateValue = ((__ui_viewmodels_DSSSecurityWarningsViewModel) viewModel).getStateValue();

        // custom layouts are registered by the dialog title resource id
        int resDialogTitleId;
        switch (currentStateValue) {
            case 1: {
                resDialogTitleId = R.string.dsssdk_dialog_development_mode;
                break;
            }
            case 3: {
                resDialogTitleId = R.string.dsssdk_dialog_no_antivirus;
                break;
            }
            case 2: {
                resDialogTitleId = R.string.dsssdk_dialog_root_detected;
                break;
            }
            case 4: {
                resDialogTitleId = R.string.dsssdk_dialog_spy_apps_detected;
                break;
            }
            default: {
                // Unknown states yield 0, which skips the lookup and falls back to the default
                // layout.
                resDialogTitleId = 0;
            }
        }

        // For example, state 3 looks up the layout registered under the no-antivirus title.
        if (resDialogTitleId != 0) {
            // The lookup uses the message-dialog layout map, and the value is cast to Integer. A
            // missing entry gives null, and the caller then inflates the default layout.
            Integer customLayoutId =
                    (Integer) layoutMapper.getDialogs().getMessageDialogLayoutIds().get(resDialogTitleId);

            if (customLayoutId != null) {
                DssLog.debug("DSSSecurityWarningDialogFragment", "Setting custom layout with id " + customLayoutId);
                return inflater.inflate(
                        customLayoutId,
                        null
                );
            }
        }

        return null;
    }

}
