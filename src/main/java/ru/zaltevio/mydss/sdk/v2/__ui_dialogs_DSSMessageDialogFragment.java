/*
 * Shows the view model's current UiMessage as a dialog with an optional title, an optional
 * description and up to two action buttons. The root view comes from a layout registered for the
 * message's title id when one exists, and otherwise from the mapper's default message layout.
 * initializeViews hides each part the message leaves out and themes the rest only for the default
 * layout. It dismisses the dialog at once when no message is present. Each button dismisses the
 * dialog, runs its action, then clears the message in the view model.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

public final class  __ui_dialogs_DSSMessageDialogFragment extends DssDialogFragment {

    private ScrollView scrollView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView primaryButton;
    private TextView secondaryButton;

    @Override
    protected View getRootView(LayoutInflater inflater) {
        View rootView = inflateCustomLayout(inflater);
        // Falls back to the shared message layout when the message has no title id or no layout is
        // registered for that id.
        if (rootView == null) rootView = inflater.inflate(layoutMapper.getDialogs().getMessageDialogLayoutId(), null);
        return rootView;
    }

    @Override
    protected void initializeViews() {
        // Without a message there is nothing to render, so the dialog tries to close and leaves
        // the views unset.
        UiMessage message = viewModel.getMessage().getValue();
        if (message == null) {
            DssLog.error("DSSMessageDialogFragment", "No message available to show");
            tryDismiss();
            return;
        }
        final UiMessage finalMessage = message;
        Appearance appearance = _MyDssCore.getAppearance();
        // Theming is skipped whenever the mapper reports a changed layout, so custom layouts keep
        // their own styling.
        if (
                appearance != null &&
                !layoutMapper.isChanged()
        ) appearance.applyTheme(scrollView, appearance.views.dialogBackground);

        // A title id of 0 is treated as no title and hides the view, since 0 is not a valid
        // resource id.
        if (finalMessage.getTitleId() != 0) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(finalMessage.getTitleId());
            if (
                    appearance != null &&
                    !layoutMapper.isChanged()
            ) appearance.applyTheme(titleView, appearance.labels.titleText);
        } else titleView.setVisibility(View.GONE);

        if (finalMessage.getDescription() != null) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(finalMessage.getDescription());
            if (
                    appearance != null &&
                    !layoutMapper.isChanged()
            ) appearance.applyTheme(descriptionView, appearance.labels.descriptionText);
        } else descriptionView.setVisibility(View.GONE);

        if (finalMessage.getPrimaryAction() != null) {
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setText(finalMessage.getPrimaryActionText());
            // The dialog is dismissed before the action runs, and the message is cleared only
            // afterwards. As a result, a new message that the action sets with setValue would be
            // overwritten by this clear.
            primaryButton.setOnClickListener(v -> {
                tryDismiss();
                finalMessage.getPrimaryAction().run();
                viewModel.getMessage().setValue(null);
            });
            if (
                    appearance != null &&
                    !layoutMapper.isChanged()
            ) appearance.applyTheme(primaryButton, appearance.buttons.primaryButton);
        } else primaryButton.setVisibility(View.GONE);

        // Same order as the primary button: dismiss, run the secondary action, then clear the
        // message.
        if (finalMessage.getSecondaryAction() != null) {
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(finalMessage.getSecondaryActionText());
            secondaryButton.setOnClickListener(v -> {
                tryDismiss();
                finalMessage.getSecondaryAction().run();
                viewModel.getMessage().setValue(null);
            });
            if (
                    appearance != null &&
                    !layoutMapper.isChanged()
            ) appearance.applyTheme(secondaryButton, appearance.buttons.secondaryButton);
        } else secondaryButton.setVisibility(View.GONE);
    }

    @Override
    protected boolean mapViews() {
        try {
            scrollView = rootView.findViewById(R.id.dsssdk_layout_message);
            titleView = rootView.findViewById(R.id.dsssdk_label_message_title);
            descriptionView = rootView.findViewById(R.id.dsssdk_label_message_description);
            primaryButton = rootView.findViewById(R.id.dsssdk_button_primary_action);
            secondaryButton = rootView.findViewById(R.id.dsssdk_button_secondary_action);
        } catch (ClassCastException e) {
            DssLog.error("DSSMessageDialogFragment", "Error custom mapping view", e);
            return false;
        }
        // Reports false if any of the five views is missing or of the wrong type.
        return isMappingAllSdkViews(scrollView, titleView, descriptionView, primaryButton, secondaryButton);
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // These are the all-visible defaults that initializeViews narrows for each message.
        titleView.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.VISIBLE);
        primaryButton.setVisibility(View.VISIBLE);
    }

    private View inflateCustomLayout(LayoutInflater inflater) {
        UiMessage message = viewModel.getMessage().getValue();
        // A missing message or a title id of 0 has no custom layout to look up.
        if (
                message == null ||
                message.getTitleId() == 0
        ) return null;
        // The map is keyed by title id and the cast assumes its values are Integer layout ids. A
        // missing entry yields null, which sends getRootView to the default layout.
        Integer layoutId = (Integer) layoutMapper.getDialogs().getMessageDialogLayoutIds().get(message.getTitleId());
        if (layoutId != null) {
            DssLog.debug("DSSMessageDialogFragment", "Setting custom layout with id " + layoutId);
            return inflater.inflate(layoutId, null);
        }
        return null;
    }
}
