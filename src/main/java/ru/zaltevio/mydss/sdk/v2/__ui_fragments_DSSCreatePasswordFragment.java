/*
 * Collects a new secret twice and, once both entries match, protects the user with it and saves
 * the user. The view model's password policy picks the input mode: Strong uses a text field with a
 * continue button, anything else uses a six-dot indicator with a numeric keyboard. A null
 * firstPassword marks the first-entry step and a non-null one marks the repeat step.
 * passEnteredComplete handles both steps, and verifyRepeatedPassword finishes through
 * protectWithPIN, an optional fingerprint prompt, and saveUser. Deleting past an empty repeat
 * entry returns to the first entry through restartPasswordEntry.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

public final class __ui_fragments_DSSCreatePasswordFragment extends __ui_fragments_DSSBasePinFragment {

    /**
     * Mapped only in this subclass; shown in password mode and hidden in PIN mode.
     */
    protected TextView pinInstructionsLabel;
    /**
     * Holds the accepted first entry between the two steps. It is reset to null on a mismatch, on
     * an empty entry, after a restart, and in initializeViews.
     */
    private String firstPassword;
    /**
     * These three string ids are filled by prepareToInputPass or prepareToInputPins, so they stay
     * zero until initializeViews has run one of them.
     */
    private int setTitleResId;
    private int mismatchErrorResId;
    private int repeatTitleResId;

    @Override
    protected int getEnterAnimation() {
        // Without a configured appearance the base class animation is used; the same fallback
        // applies to the exit animation below.
        Appearance appearance = _MyDssCore.getAppearance();
        if (appearance != null) {
            return appearance.animations.createPasswordFragment.animationEnter;
        }
        return super.getEnterAnimation();
    }

    @Override
    protected int getExitAnimation() {
        Appearance appearance = _MyDssCore.getAppearance();
        if (appearance != null) {
            return appearance.animations.createPasswordFragment.animationExit;
        }
        return super.getExitAnimation();
    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(layoutMapper
                .getFragments().getCreatePasswordFragmentLayoutId(), container, false);
    }

    @Override
    protected DSSError mapViews() {
        // findViewById is generic, so a custom layout that puts a view of the wrong type under one
        // of these ids fails here with ClassCastException.
        try {
            toolbar = rootView.findViewById(R.id.dsssdk_toolbar);
            errorLabel = rootView.findViewById(R.id.dsssdk_label_password_error);
            subtitleLabel = rootView.findViewById(R.id.dsssdk_title_enter_pin);
            pinLayout = rootView.findViewById(R.id.dsssdk_layout_password_enter_dots);
            keyboard = rootView.findViewById(R.id.dsssdk_layout_keyboard);
            pinInstructionsLabel = rootView.findViewById(R.id.dsssdk_label_pin_instructions);
            pinInput = rootView.findViewById(R.id.dsssdk_password_enter_text);
            messageLabel = rootView.findViewById(R.id.dsssdk_button_continue);
        } catch (ClassCastException e) {
            DssLog.error("DSSCreatePasswordFragment", "Error custom mapping view", e);
            return new DSSError(DSSError.DSS_ERROR_UI_CUSTOM_LAYOUT_INCORRECT);
        }
        // All eight mapped views are passed on, and the result of this check is returned as the
        // mapping error.
        return checkMappingAllSdkViews(
                toolbar, errorLabel, subtitleLabel, pinLayout, keyboard, pinInstructionsLabel, pinInput, messageLabel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view model is always cast to the with-user type, so this fragment depends on being
        // hosted by such a view model.
        if (!((__ui_viewmodels_DSSViewModelWithUser) viewModel).user.isReadyToSign()) {
            // Which error path runs depends on the concrete view model. Registration is closed as
            // interrupted, the common flow posts state -11, and any other type does nothing.
            if (viewModel instanceof __ui_viewmodels_DSSRegistrationViewModel) {
                ((__ui_viewmodels_DSSViewModelWithUser) viewModel)
                        .closeWithError(new DSSError(DSSError.DSS_ERROR_REGISTRATION_INTERRUPTED));
            } else if (viewModel instanceof __ui_viewmodels_DSSCommonViewModel) {
                ((__ui_viewmodels_DSSViewModelWithUser) viewModel)
                        .postState(-11);
            }
        }
    }

    protected void prepareToInputPass() {
        // passWatcher must already exist; initializeViews creates it just before calling this
        // method.
        pinInput.addTextChangedListener(passWatcher);
        // Password mode sets the length to 8, but completion here comes from the continue button,
        // not the dot layout.
        pinLength = 8;
        setTitleResId = R.string.dsssdk_label_set_pas;
        mismatchErrorResId = R.string.dsssdk_error_pass_do_not_match;
        repeatTitleResId = R.string.dsssdk_label_repeat_pas;

        messageLabel.setText(getString(R.string.dsssdk_action_continue));
        // The button stays disabled until the watcher sees at least one character.
        messageLabel.setEnabled(false);

        pinInput.setVisibility(View.VISIBLE);
        pinInstructionsLabel.setVisibility(View.VISIBLE);
        messageLabel.setVisibility(View.VISIBLE);
        pinLayout.setVisibility(View.GONE);
        keyboard.setVisibility(View.GONE);
    }

    protected void prepareToInputPins() {
        // PIN creation never offers fingerprint input here, and the keyboard's fingerprint handler
        // only logs.
        keyboard.hideFingerprintButton();
        pinLength = 6;
        setTitleResId = R.string.dsssdk_label_set_pin;
        mismatchErrorResId = R.string.dsssdk_error_pins_do_not_match;
        repeatTitleResId = R.string.dsssdk_label_repeat_pin;

        pinInstructionsLabel.setVisibility(View.GONE);
        messageLabel.setVisibility(View.GONE);
        pinInput.setVisibility(View.GONE);
        // Dots are added for the six-digit length set above.
        pinLayout.addDots(pinLength);
        pinLayout.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.VISIBLE);
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        toolbar.setVisibility(View.VISIBLE);
        errorLabel.setVisibility(View.INVISIBLE);
        subtitleLabel.setVisibility(View.VISIBLE);

        // This repeats the Strong versus PIN visibility split of the two prepare methods, so a
        // reset lands in the same mode that initializeViews chose.
        if (((__ui_viewmodels_DSSViewModelWithUser) viewModel).getPasswordPolicy() == _Password.PasswordPolicy.Strong) {
            pinInstructionsLabel.setText(R.string.dsssdk_label_pas_instructions);
            pinInstructionsLabel.setVisibility(View.VISIBLE);
            pinLayout.setVisibility(View.GONE);
            keyboard.setVisibility(View.GONE);
            messageLabel.setVisibility(View.VISIBLE);
            pinInput.setVisibility(View.VISIBLE);
        } else {
            pinInstructionsLabel.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);
            keyboard.setVisibility(View.VISIBLE);
            messageLabel.setVisibility(View.GONE);
            pinInput.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setAppearance(Appearance appearance) {
        appearance.applyTheme(toolbar);
        appearance.applyTheme(subtitleLabel, appearance.labels.title);
        appearance.applyTheme(errorLabel, appearance.labels.error);
        appearance.applyTheme(pinInstructionsLabel, appearance.labels.instructions);
        appearance.applyTheme(messageLabel, appearance.buttons.primary);
        appearance.applyTheme(pinInput, appearance.labels.passwordInput);
        // The text class with the password variation gives a full keyboard. The transformation
        // masks the typed characters.
        pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    // Goes back from the repeat step to editing the first entered password
    private void restartPasswordEntry() {
        // The fallback animation slides in from the left, the reverse of the forward step in
        // passEnteredComplete, which slides in from the right.
        Appearance.AnimationAppearanceView appeareance = _MyDssCore.getAppearance() != null
                ? _MyDssCore.getAppearance().animations.titleChange
                : new Appearance.AnimationAppearanceView(R.anim.slide_out_to_left, R.anim.slide_in_from_left);
        animateView(subtitleLabel, appeareance, new AnimationCallback() {
            @Override
            public void onStart() {
                // The keyboard is disabled for the whole animation, so no digit can change the pin
                // while the title is switching.
                keyboard.setEnabled(false);
            }

            @Override
            public void onEnterAnimationEnd() {
                subtitleLabel.setText(setTitleResId);
            }

            @Override
            public void onAnimationFinished() {
                keyboard.setEnabled(true);
                // Restoring the first entry and then deleting one digit applies the delete press
                // that triggered the restart. For example, a first PIN of 123456 comes back as
                // 12345.
                pinLayout.setPin(firstPassword);
                pinLayout.deleteDigit();
                // In password mode the full first text is restored instead, and the continue
                // button is re-enabled because the text is non-empty.
                setTextToViewWithPassWatcher(pinInput, firstPassword);
                messageLabel.setEnabled(true);
                // The cursor is placed at the end of the restored text so typing continues after
                // it.
                pinInput.setSelection(pinInput.getText().length());
                // Clearing this last returns the fragment to the first-entry step only after the
                // views hold the restored value.
                firstPassword = null;
            }
        });
    }

    /**
     * Reached from the dot layout's completion listener in PIN mode and from the continue button
     * in password mode, with the current text.
     */
    protected void passEnteredComplete(final String pin) {
        if (firstPassword == null) {
            // The policy check runs before the weak-dictionary lookup, so a weak entry that also
            // breaks the policy shows only the policy error.
            if (!_Password.isValid(pin, ((__ui_viewmodels_DSSViewModelWithUser) viewModel).getPasswordPolicy())) {
                showError(new DSSError(DSSError.DSS_ERROR_PASS_POLICY_MISMATCH).getMessage());
                subtitleLabel.setText(setTitleResId);
            } else if (((__ui_viewmodels_DSSViewModelWithUser) viewModel).getWeakPasswordDictionary().contains(pin)) {
                showError(getString(R.string.dsssdk_error_weak_pins));
                subtitleLabel.setText(setTitleResId);
            } else {
                // The entry is stored before the animation starts, so a repeat completion during
                // the animation would already reach verifyRepeatedPassword.
                firstPassword = pin;
                DssLog.info("DSSCreatePasswordFragment", "Completed entering PIN");
                Appearance.AnimationAppearanceView appeareance = _MyDssCore.getAppearance() != null
                        ? _MyDssCore.getAppearance().animations.titleChange
                        : new Appearance.AnimationAppearanceView(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
                animateView(subtitleLabel, appeareance, new AnimationCallback() {
                    @Override
                    public void onStart() {
                        keyboard.setEnabled(false);
                    }

                    @Override
                    public void onEnterAnimationEnd() {
                        // The inputs are cleared at the midpoint of the title change, when the
                        // repeat title appears, so the old entry is never shown under the new
                        // title.
                        subtitleLabel.setText(repeatTitleResId);
                        pinLayout.clearPin();
                        setTextToViewWithPassWatcher(pinInput, "");
                        messageLabel.setEnabled(false);
                    }

                    @Override
                    public void onAnimationFinished() {
                        keyboard.setEnabled(true);
                    }
                });
            }
        } else {
            DssLog.info("DSSCreatePasswordFragment", "Completed repeating PIN");
            // Any completion while firstPassword is set counts as the repeat attempt.
            verifyRepeatedPassword(pin);
        }
    }

    @Override
    protected void initializeViews() {
        // Starting with null puts the fragment in the first-entry step every time the views are
        // initialised.
        firstPassword = null;
        toolbar.setNavigationIcon(R.drawable.dsssdk_icon_back);
        toolbar.setNavigationOnClickListener(view -> getHostActivity().onBackPressed());
        errorLabel.setVisibility(View.INVISIBLE);
        pinLayout.setListener(this::passEnteredComplete);
        // The continue button submits whatever text is in the field, including an empty string. An
        // empty first entry is left to the policy check in passEnteredComplete.
        messageLabel.setOnClickListener(view -> passEnteredComplete(pinInput.getText().toString()));
        keyboard.setListener(new __ui_layouts_DSSKeyboard.KeyboardListener() {
            @Override
            public void onNumericButtonClicked(int digit) {
                errorLabel.setVisibility(View.INVISIBLE);
                pinLayout.appendDigit(digit);
            }

            @Override
            public void onDeleteButtonClicked() {
                errorLabel.setVisibility(View.INVISIBLE);
                if (firstPassword != null) {
                    // In the repeat step, a delete press on an empty pin goes back to editing the
                    // first entry instead of deleting nothing.
                    if (pinLayout.getPin().isEmpty()) {
                        restartPasswordEntry();
                    } else {
                        pinLayout.deleteDigit();
                    }
                } else {
                    pinLayout.deleteDigit();
                }
            }

            @Override
            public void onFingerprintButtonClicked() {
                DssLog.debug("DSSCreatePasswordFragment", "Fingerprint button clicked, but we do nothing");
            }
        });
        // The watcher hides errors and enables the button only for non-empty text. When the repeat
        // field is emptied, the password flow returns to the first entry, the same as a delete
        // press on an empty PIN.
        passWatcher = new PassWatcher(() -> {
            errorLabel.setVisibility(View.INVISIBLE);
            messageLabel.setEnabled(pinInput.getText().length() > 0);
            if (firstPassword != null && pinInput.getText().length() == 0) {
                restartPasswordEntry();
            }
        });
        pinInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                try {
                    // requireActivity throws IllegalStateException when the fragment is not
                    // attached. That case is only logged, so focus still works without the forced
                    // soft keyboard.
                    requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } catch (IllegalStateException ex) {
                    DssLog.error("DSSCreatePasswordFragment", "Not set focus to dsssdk_password_enter_text", ex);
                }
            }
        });
        if (((__ui_viewmodels_DSSViewModelWithUser) viewModel).getPasswordPolicy() == _Password.PasswordPolicy.Strong) {
            prepareToInputPass();
        } else {
            prepareToInputPins();
        }
        // The title is set only after a prepare method has chosen setTitleResId.
        subtitleLabel.setText(setTitleResId);
    }

    private void verifyRepeatedPassword(String password) {
        String original = firstPassword;
        // The match is checked first, so the empty check below only runs when both entries are
        // equal.
        if (!original.equals(password)) {
            // Resetting to null makes the next completion count as a new first entry.
            firstPassword = null;
            showError(getString(mismatchErrorResId));
            subtitleLabel.setText(setTitleResId);
        } else if (original.isEmpty()) {
            firstPassword = null;
            showError(new DSSError(DSSError.DSS_ERROR_PASS_EMPTY).getMessage());
            subtitleLabel.setText(setTitleResId);
        } else {
            ((__ui_viewmodels_DSSViewModelWithUser) viewModel).protectWithPIN(original);

            // Every branch below ends in saveUser, either directly or through the
            // continue-without-fingerprint action of the dialog it shows.
            if (((__ui_viewmodels_DSSViewModelWithUser) viewModel).canUseFingerprintInsteadOfPassword()) {
                suggestUsingFingerprint(((__ui_viewmodels_DSSViewModelWithUser) viewModel).cryptoObject, new FingerprintCallback() {
                    @Override
                    public void onSuccess(BiometricPrompt.CryptoObject cryptoObject) {
                        ((__ui_viewmodels_DSSViewModelWithUser) viewModel).cryptoObject = cryptoObject;
                        // The prompt's cryptoObject is stored on the view model first, so
                        // protectWithFingerprint can use it. When it returns false, the user is
                        // kept with PIN protection only.
                        if (!((__ui_viewmodels_DSSViewModelWithUser) viewModel).protectWithFingerprint()) {
                            ((__ui_viewmodels_DSSViewModelWithUser) viewModel)
                                    .setMessage(new UiMessage()
                                            .setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
                                            .setDescription(getString(R.string.dsssdk_error_fingerprint_usage_failed))
                                            .setPrimaryAction(
                                                    getString(R.string.dsssdk_action_continue_without_fingerprint),
                                                    () -> ((__ui_viewmodels_DSSViewModelWithUser) viewModel).saveUser()));
                        } else {
                            ((__ui_viewmodels_DSSViewModelWithUser) viewModel).saveUser();
                        }
                    }

                    // The error dialog offers the same PIN-only save as a failed fingerprint
                    // protection.
                    @Override
                    public void onError(String errorMessage) {
                        ((__ui_viewmodels_DSSViewModelWithUser) viewModel)
                                .setMessage(new UiMessage()
                                        .setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
                                        .setDescription(errorMessage)
                                        .setPrimaryAction(
                                                getString(R.string.dsssdk_action_continue_without_fingerprint),
                                                () -> ((__ui_viewmodels_DSSViewModelWithUser) viewModel).saveUser()));
                    }

                    // Cancelling the prompt, for any reason code, saves the user with the PIN
                    // protection that is already applied.
                    @Override
                    public void onCancelled(int reason) {
                        ((__ui_viewmodels_DSSViewModelWithUser) viewModel).saveUser();
                    }
                });
            } else {
                ((__ui_viewmodels_DSSViewModelWithUser) viewModel).saveUser();
            }
        }
    }
}
