/*
 * Runs the credential entry screen: based on the view model's credentialsType it shows a numeric
 * PIN pad with dots, a text password field with a continue button, or an activation-code pad, and
 * passes whatever is entered to the view model's provideCredentials. Almost every method casts the
 * shared viewModel to __ui_viewmodels_DSSViewModelWithUser and reads its password policy,
 * wrong-attempt count and lockout period from it. For PASSWORD_OR_PIN under a policy, showError
 * and checkAttemptsLockout lock input once five wrong attempts are reached and start the view
 * model's delay timer. onResume recomputes the lockout and onPause stops the timer. The
 * fingerprint paths call requireFingerprint with the view model's cryptoObject, either to decrypt
 * and submit a stored password or to register fingerprint protection.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import ru.zaltevio.mydss.sdk.v2._Password.PasswordPolicy;
import ru.zaltevio.mydss.sdk.v2.__ui_viewmodels_DSSViewModelWithUser.CredentialsType;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

/**
 * Экран ввода пароля/пин-кода.
 * Предусмотрена блокировка ввода при множественных попытках.
 * Предусмотрена возможность ввода пароля с расширенной клавиатуры.
 */
public final
class __ui_fragments_DSSCredentialsFragment extends __ui_fragments_DSSBasePinFragment
{
  /**
   * Delay before an automatic fingerprint prompt or before showing the soft keyboard after a
   * layout switch, so the action runs after the views have been posted rather than inside the
   * current layout pass.
   */
  public static final int DELAY_BEFORE_ACTION_MS = 250;

  private static final String TAG = "DSSCredentialsFragment";

  // region Views
  private AppCompatImageView fingerprintIcon;
  /**
   * Serves two roles: a "forgot password" link for PASSWORD_OR_PIN and a "use standard keyboard"
   * switch for the device-PIN types, so its click listener and text are set per mode.
   */
  private AppCompatTextView forgotPasswordLabel;
  // endregion

  @Override
  protected int getEnterAnimation()
  {
    // Uses the themed transition when an Appearance is configured and falls back to the base
    // fragment's animation when getAppearance returns null.
    return _MyDssCore.getAppearance() != null ? _MyDssCore.getAppearance().animations.transitions.animationEnter
                                              : super.getEnterAnimation();
  }

  @Override
  protected int getExitAnimation()
  {
    return _MyDssCore.getAppearance() != null ? _MyDssCore.getAppearance().animations.transitions.animationExit
                                              : super.getExitAnimation();
  }

  @Override
  protected
  View getRootView(LayoutInflater inflater, ViewGroup root)
  {
    // The layout id comes from layoutMapper, so a host can supply a custom layout; mapViews then
    // checks that it holds the expected views.
    return inflater.inflate(layoutMapper.getFragments().getCredentialsFragmentLayoutId(), root, false);
  }

  @Override
  protected
  void initializeViews()
  {
    // Default length of six; every mode branch below overrides it (8 for password and device PIN,
    // 6 for the PIN pad).
    pinLength = 6;
    toolbar.setNavigationIcon(R.drawable.dsssdk_icon_back);
    toolbar.setNavigationOnClickListener(view -> getHostActivity().onBackPressed());
    errorLabel.setVisibility(View.INVISIBLE);
    // A PIN is submitted once the dot layout reports completion, while a text password is
    // submitted only through the continue button on the next line.
    pinLayout.setListener(this::passEnteredComplete);
    messageLabel.setOnClickListener(view -> passEnteredComplete(pinInput.getText().toString()));
    keyboard.setListener(new __ui_layouts_DSSKeyboard.KeyboardListener() {
      @Override
      public
      void onNumericButtonClicked(int n)
      {
        // Any key press hides the previous error, so a message from the last attempt disappears as
        // soon as the user starts typing again.
        errorLabel.setVisibility(View.INVISIBLE);
        pinLayout.appendDigit(n);
      }

      @Override
      public
      void onDeleteButtonClicked()
      {
        errorLabel.setVisibility(View.INVISIBLE);
        pinLayout.deleteDigit();
      }

      @Override
      public
      void onFingerprintButtonClicked()
      {
        authenticateWithFingerprint();
      }
    });
    // A credentials type with no case here gets no extra setup beyond the listeners above.
    switch (((__ui_viewmodels_DSSViewModelWithUser) viewModel).credentialsType) {
    case NEW_PIN_FOR_KEYS:
    case REQUIRED_PIN_FOR_KEYS:
      showDevicePinViews();
      break;
    case PASSWORD_OR_PIN:
      forgotPasswordLabel.setVisibility(View.VISIBLE);
      // Choosing "forgot password" does not stay on this screen; it closes the flow with
      // DSS_ERROR_FORGOT_PASSWORD.
      forgotPasswordLabel.setOnClickListener(v -> ((__ui_viewmodels_DSSViewModelWithUser) viewModel).closeWithError(new DSSError(DSSError.DSS_ERROR_FORGOT_PASSWORD)));
      // A Strong policy takes a free-text password; any other policy uses the six-digit numeric
      // pad.
      if (((__ui_viewmodels_DSSViewModelWithUser) viewModel).getPasswordPolicy() == PasswordPolicy.Strong) {
        prepareToInputPass();
      } else {
        prepareToInputPins();
      }
      break;
    case ACTIVATION_REQUIRED:
      toolbar.setTitle(getString(R.string.dsssdk_title_activation));
      subtitleLabel.setText(R.string.dsssdk_label_enter_activation_code);
      __ui_viewmodels_DSSViewModelWithUser userViewModel = (__ui_viewmodels_DSSViewModelWithUser) viewModel;
      // The number of activation dots comes from retryCounter when it is non-zero and is six
      // otherwise, e.g. a retryCounter of 0 gives six dots.
      pinLayout.addDots(userViewModel.retryCounter != 0 ? userViewModel.retryCounter : 6);
      pinLayout.setVisibility(View.VISIBLE);
      messageLabel.setVisibility(View.GONE);
      pinInput.setVisibility(View.GONE);
      keyboard.setVisibility(View.VISIBLE);
      fingerprintIcon.setVisibility(View.GONE);
      keyboard.hideFingerprintButton();
      break;
    }
  }

  @Override
  protected
  DSSError mapViews()
  {
    // findViewById casts to the field types, so a custom layout that puts a different view class
    // under one of these ids throws ClassCastException, which is reported as an incorrect custom
    // layout.
    try {
      toolbar = rootView.findViewById(R.id.dsssdk_toolbar);
      subtitleLabel = rootView.findViewById(R.id.dsssdk_title_enter_pin);
      pinLayout = rootView.findViewById(R.id.dsssdk_layout_password_enter);
      keyboard = rootView.findViewById(R.id.dsssdk_layout_keyboard);
      errorLabel = rootView.findViewById(R.id.dsssdk_label_password_error);
      forgotPasswordLabel = rootView.findViewById(R.id.dsssdk_label_forgot_password);
      pinInput = rootView.findViewById(R.id.dsssdk_password_enter_text);
      messageLabel = rootView.findViewById(R.id.dsssdk_button_continue);
      fingerprintIcon = rootView.findViewById(R.id.dsssdk_icon_image_fingerprint);
    }
    catch (ClassCastException e) {
      DssLog.error(TAG, "Error custom mapping view", e);
      return new DSSError(DSSError.DSS_ERROR_UI_CUSTOM_LAYOUT_INCORRECT);
    }
    // All nine views are passed on, and the result of checkMappingAllSdkViews is this method's
    // result.
    return checkMappingAllSdkViews(toolbar,
                                   subtitleLabel,
                                   pinLayout,
                                   keyboard,
                                   errorLabel,
                                   forgotPasswordLabel,
                                   pinInput,
                                   messageLabel,
                                   fingerprintIcon);
  }

  @Override
  public
  void onPause()
  {
    // After the base pause handling, the view model's delay timer is stopped, so no countdown runs
    // while the screen is paused.
    super.onPause();
    ((__ui_viewmodels_DSSViewModelWithUser) viewModel).stopDelayTimer();
  }

  @Override
  public
  void onResume()
  {
    super.onResume();
    // The lockout is recomputed only for PASSWORD_OR_PIN, the only type whose errors count toward
    // the five-attempt limit in showError.
    if (((__ui_viewmodels_DSSViewModelWithUser) viewModel).credentialsType == __ui_viewmodels_DSSViewModelWithUser.CredentialsType.PASSWORD_OR_PIN) {
      checkAttemptsLockout();
    }
  }

  public
  void checkDenyInput()
  {
    // A negative period means the lockout has ended and input is unlocked. Any other value
    // refreshes the countdown text and starts the delay timer again.
    int period = ((__ui_viewmodels_DSSViewModelWithUser) viewModel).getPeriod();
    if (period < 0) {
      setInputLocked(false);
    } else {
      errorLabel.setText(formatLockoutMessage(period));
      ((__ui_viewmodels_DSSViewModelWithUser) viewModel).startDelayTimer();
    }
  }

  /**
   * Вызывается по завершении ввода пароля или пин-кода.
   *
   * @param password пользовательский пароль.
   */
  protected
  void passEnteredComplete(String password)
  {
    // The view model checks the credentials and returns a DSSError; type 0 means nothing is shown.
    DSSError e = ((__ui_viewmodels_DSSViewModelWithUser) viewModel).provideCredentials(password);
    if (e.getType() != 0) {
      // Error type 5 is replaced with the policy-specific invalid password or invalid PIN text;
      // other errors show their own message.
      String message =
          e.getType() == 5 ? getString(((__ui_viewmodels_DSSViewModelWithUser) viewModel).getPasswordPolicy() ==
                                       PasswordPolicy.Strong
                                           ?
                                           R.string.dsssdk_net_error_invalid_pass
                                           :
                                           R.string.dsssdk_net_error_invalid_pin)
                           : e.getMessage();
      showError(message);
    }
  }

  private
  void watchPasswordLength(int length)
  {
    // The watcher enables the continue button only when the text is longer than length, e.g. with
    // length 5 a sixth character enables it and deleting back to five disables it again.
    passWatcher = new PassWatcher(() -> {
      if (pinInput.getText().length() > length) {
        errorLabel.setVisibility(View.INVISIBLE);
        messageLabel.setEnabled(true);
        Appearance appearance = _MyDssCore.getAppearance();
        if (appearance != null) {
          // Re-applying the primary button theme and clearing the tint list undoes the faded tint
          // set by updateContinueButtonTint.
          appearance.applyTheme(messageLabel, appearance.buttons.primaryButton);
          messageLabel.setBackgroundTintList(null);
        }
      } else {
        updateContinueButtonTint();
      }
    });
    pinInput.addTextChangedListener(passWatcher);
    // Runs once right away so the button starts disabled and faded before the first keystroke.
    updateContinueButtonTint();
  }

  private
  void updateContinueButtonTint()
  {
    messageLabel.setEnabled(false);
    Appearance appearance = _MyDssCore.getAppearance();
    if (appearance != null) {
      // Builds the disabled look from the theme's primary color by halving its HSV saturation,
      // e.g. a saturation of 0.8 becomes 0.4 with the same hue and brightness.
      float[] hsv = new float[3];
      Color.colorToHSV(ContextCompat.getColor(requireContext(),
                                              appearance.buttons.primaryButton.backgroundColor), hsv);
      hsv[1] *= 0.5f;
      // The only state in the list is "not enabled", so this tint is meant for the disabled
      // button.
      messageLabel.setBackgroundTintList(new ColorStateList(
          new int[][]{new int[]{-android.R.attr.state_enabled}}, new int[]{Color.HSVToColor(hsv)}));
    }
  }

  /**
   * Переводит фрагмент в сценарий ввода пароля.
   */
  protected
  void prepareToInputPass()
  {
    showPasswordInputViews();
    // A threshold of 0 means a single character is enough to enable continue.
    watchPasswordLength(0);
    // When fingerprint is the default, the icon is shown and a prompt opens automatically after
    // the delay.
    setFingerprintButtonVisible(((__ui_viewmodels_DSSViewModelWithUser) viewModel).isFingerprintUsedByDefault());
  }

  private
  void showPasswordInputViews()
  {
    // Switching to text entry shows the text field and continue button and hides the dot layout
    // and numeric keyboard.
    pinLength = 8;
    subtitleLabel.setText(R.string.dsssdk_label_enter_pas);
    messageLabel.setText(getString(R.string.dsssdk_action_continue));
    messageLabel.setVisibility(View.VISIBLE);
    pinInput.setVisibility(View.VISIBLE);
    pinLayout.setVisibility(View.GONE);
    keyboard.setVisibility(View.GONE);
    // Each focus change forces the window's soft keyboard to stay visible and asks for it on the
    // field.
    pinInput.setOnFocusChangeListener((view, gainFocus) -> {
      DssLog.info(TAG, "On focus change. Has focus: " + gainFocus);
      try {
        Activity activity = requireActivity();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
      }
      catch (IllegalStateException e) {
        DssLog.error(TAG, "Focus not set, not set soft input mode", e);
      }
    });
    fingerprintIcon.setOnClickListener(view -> authenticateWithFingerprint());
  }

  private
  void showDevicePinViews()
  {
    // Device PINs use eight dots, unlike the six of the regular PIN pad.
    pinLength = 8;
    subtitleLabel.setText(R.string.dsssdk_title_device_pin_required);
    messageLabel.setVisibility(View.GONE);
    pinInput.setVisibility(View.GONE);
    pinLayout.addDots(pinLength);
    pinLayout.setVisibility(View.VISIBLE);
    keyboard.setVisibility(View.VISIBLE);
    fingerprintIcon.setVisibility(View.GONE);
    forgotPasswordLabel.setVisibility(View.VISIBLE);
    forgotPasswordLabel.setText(R.string.dsssdk_label_use_standart_keyboard);

    // The switch reuses the password layout but requires more than five characters, and it
    // restores the device-PIN subtitle that showPasswordInputViews had replaced.
    forgotPasswordLabel.setOnClickListener(v -> {
      DssLog.info(TAG, "Switch to standard keyboard");
      showPasswordInputViews();
      watchPasswordLength(5);

      // The keyboard is requested after the delay so the newly shown text field exists in the
      // layout first; the null check skips this if the field is no longer set.
      pinInput.postDelayed(() -> {
        if (pinInput != null) {
          DssLog.info(TAG, "Show SoftInput");
          InputMethodManager imm =
              (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
          pinInput.requestFocus();
        }
      }, DELAY_BEFORE_ACTION_MS);

      subtitleLabel.setText(R.string.dsssdk_title_device_pin_required);
      // Hiding the switch after use keeps it from being pressed again, which would add a second
      // text watcher.
      forgotPasswordLabel.setVisibility(View.INVISIBLE);
    });

    __ui_viewmodels_DSSViewModelWithUser userViewModel = (__ui_viewmodels_DSSViewModelWithUser) viewModel;
    // Fingerprint is offered only for REQUIRED_PIN_FOR_KEYS with fingerprint as the default;
    // NEW_PIN_FOR_KEYS always hides the button because a new PIN has nothing stored to unlock.
    if (userViewModel.credentialsType == __ui_viewmodels_DSSViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS) {
      if (userViewModel.isFingerprintUsedByDefault()) {
        keyboard.showFingerprintButton();
        keyboard.postDelayed(() -> {
          if (keyboard != null) {
            authenticateWithFingerprint();
          }
        }, DELAY_BEFORE_ACTION_MS);
      } else {
        keyboard.hideFingerprintButton();
      }
    } else {
      keyboard.hideFingerprintButton();
    }
  }

  /**
   * Переводит фрагмент в сценарий ввода пин-кода.
   */
  protected
  void prepareToInputPins()
  {
    pinLength = 6;
    subtitleLabel.setText(R.string.dsssdk_label_enter_pin);

    // hide password input with messageLabel
    messageLabel.setVisibility(View.GONE);
    pinInput.setVisibility(View.GONE);

    // Dots are added for the six-digit length set just above.
    pinLayout.addDots(pinLength);
    // show PIN-layout
    pinLayout.setVisibility(View.VISIBLE);

    keyboard.setVisibility(View.VISIBLE);
    fingerprintIcon.setVisibility(View.GONE);

    // With fingerprint as the default, the keyboard shows its fingerprint button and a decryption
    // prompt opens after the delay; otherwise only digits can be used.
    if (!((__ui_viewmodels_DSSViewModelWithUser) viewModel).isFingerprintUsedByDefault()) {
      keyboard.hideFingerprintButton();
    } else {
      keyboard.showFingerprintButton();
      keyboard.postDelayed(() -> {
        if (keyboard != null) {
          requestFingerprintForDecryption(getString(R.string.dsssdk_title_fingerprint_required));
        }
      }, DELAY_BEFORE_ACTION_MS);
    }
  }

  @Override
  protected
  void resetSdkViewsToDefaultParams()
  {
    // Restores the base visibility: everything visible except the error (invisible, so it keeps
    // its space) and the forgot/switch label (gone).
    toolbar.setVisibility(View.VISIBLE);
    errorLabel.setVisibility(View.INVISIBLE);
    subtitleLabel.setVisibility(View.VISIBLE);
    pinLayout.setVisibility(View.VISIBLE);
    keyboard.setVisibility(View.VISIBLE);
    forgotPasswordLabel.setVisibility(View.GONE);
  }

  @Override
  protected
  void setAppearance(Appearance appearance)
  {
    appearance.applyTheme(toolbar);
    appearance.applyTheme(subtitleLabel, appearance.labels.subtitleStyle);
    appearance.applyTheme(errorLabel, appearance.labels.errorStyle);
    __ui_viewmodels_DSSViewModelWithUser userViewModel = (__ui_viewmodels_DSSViewModelWithUser) viewModel;
    // For the device-PIN types the label works as the keyboard switch, so it takes the forgot-PIN
    // style; every other type uses the forgot-password style.
    if (userViewModel.credentialsType == __ui_viewmodels_DSSViewModelWithUser.CredentialsType.NEW_PIN_FOR_KEYS ||
        userViewModel.credentialsType == __ui_viewmodels_DSSViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS) {
      appearance.applyTheme(forgotPasswordLabel, appearance.buttons.forgotPinStyle);
    } else {
      appearance.applyTheme(forgotPasswordLabel, appearance.buttons.forgotPasswordStyle);
    }
    appearance.applyTheme(messageLabel, appearance.buttons.primaryButton);
    appearance.applyTheme(pinInput, appearance.labels.pinInputStyle);
    // The field is always set as a masked text password, so device PINs typed on the standard
    // keyboard are hidden as well.
    pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
  }

  @Override
  protected
  void showError(String message, boolean force)
  {
    // Only PASSWORD_OR_PIN with a policy other than NoPolicy rewrites the message; every other
    // case passes message and force to the base class unchanged.
    __ui_viewmodels_DSSViewModelWithUser userViewModel = (__ui_viewmodels_DSSViewModelWithUser) viewModel;
    if (userViewModel.credentialsType == __ui_viewmodels_DSSViewModelWithUser.CredentialsType.PASSWORD_OR_PIN &&
        userViewModel.getPasswordPolicy() != PasswordPolicy.NoPolicy) {
      int attemptNumber = userViewModel.getWrongNumberOfAttempts();
      // Below five wrong attempts the message shows what is left, e.g. two wrong attempts gives
      // the invalid-PIN text followed by three remaining attempts.
      if (attemptNumber < 5) {
        message =
            getString(userViewModel.getPasswordPolicy() == PasswordPolicy.Strong ? R.string.dsssdk_net_error_invalid_pass
                                                                                 : R.string.dsssdk_net_error_invalid_pin) +
            ". " +
            getString(R.string.dsssdk_error_remaining_attempts,
                      5 - attemptNumber);
      } else {
        // At five or more, force is set, input is locked and the message becomes a countdown for
        // the period calculatePeriod gives for that attempt count.
        force = true;
        setInputLocked(true);
        message = formatLockoutMessage(userViewModel.calculatePeriod(attemptNumber));
        userViewModel.startDelayTimer();
      }
    }
    super.showError(message, force);
  }

  private
  void checkAttemptsLockout()
  {
    __ui_viewmodels_DSSViewModelWithUser userViewModel = (__ui_viewmodels_DSSViewModelWithUser) viewModel;
    // Without a password policy, wrong attempts never lock input.
    if (userViewModel.getPasswordPolicy() == PasswordPolicy.NoPolicy) {
      return;
    }
    int attemptsNum = userViewModel.getWrongNumberOfAttempts();
    DssLog.info(TAG, "Wrong number of attempts = " + attemptsNum);
    if (attemptsNum >= 5) {
      int period = userViewModel.calculatePeriod(attemptsNum);
      DssLog.info(TAG, "Calculated period = " + period);
      // The remaining lock in seconds is last wrong attempt time plus the period in milliseconds
      // minus the synced current time. For example, a 60-second period whose last wrong attempt
      // was 10 seconds ago leaves 50 seconds.
      period =
          (int) ((userViewModel.getLastWrongAttemptTime() + period * 1000 - _MyDssCore.getTimeSync().getCorrectedTimeMillis()) /
                 1000L);
      DssLog.info(TAG, "Remaining period = " + period);
      // A positive remainder restores the lock with the countdown visible and hands the remainder
      // to the view model for the timer; zero or less means the lock has expired.
      if (period > 0) {
        userViewModel.setPeriod(period);
        setInputLocked(true);
        String msg = formatLockoutMessage(period);
        errorLabel.setVisibility(View.VISIBLE);
        errorLabel.setText(msg);
        userViewModel.startDelayTimer();
      } else {
        setInputLocked(false);
      }
    }
  }

  private
  void setFingerprintButtonVisible(boolean visible)
  {
    if (visible) {
      fingerprintIcon.setVisibility(View.VISIBLE);
      // The prompt is posted after the delay, and the null check skips it if the icon field is no
      // longer set by then.
      fingerprintIcon.postDelayed(() -> {
        if (fingerprintIcon != null) {
          authenticateWithFingerprint();
        }
      }, DELAY_BEFORE_ACTION_MS);
    } else {
      fingerprintIcon.setVisibility(View.GONE);
    }
  }

  private
  String formatLockoutMessage(int period)
  {
    // Splits seconds into minutes and seconds for a fixed two-digit mm:ss display, e.g. 125
    // seconds becomes 02:05; the English locale keeps the digits Latin.
    int minutes = period / 60;
    int seconds = period % 60;
    return getString(((__ui_viewmodels_DSSViewModelWithUser) viewModel).getPasswordPolicy() == PasswordPolicy.Strong
                     ? R.string.dsssdk_net_error_invalid_pass : R.string.dsssdk_net_error_invalid_pin) +
           "\n" +
           getString(R.string.dsssdk_error_repeat_pins,
                     String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds));
  }

  private
  void setInputLocked(boolean lock)
  {
    // A Strong policy uses the text field and continue button, so those are locked; the other
    // policies use the numeric keyboard and fingerprint icon.
    if (((__ui_viewmodels_DSSViewModelWithUser) viewModel).getPasswordPolicy() == PasswordPolicy.Strong) {
      messageLabel.setEnabled(!lock);
      pinInput.setEnabled(!lock);
      if (lock) {
        // On lock, focus moves to the field before the keyboard toggle call.
        pinInput.requestFocus();
        InputMethodManager imm =
            (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);
      }
    } else {
      keyboard.setEnabled(!lock);
      fingerprintIcon.setClickable(!lock);
    }
    // While locked, the subtitle is hidden so the error countdown stands alone. Unlocking hides
    // the error and shows the subtitle again.
    if (lock) {
      subtitleLabel.setVisibility(View.INVISIBLE);
    } else {
      errorLabel.setVisibility(View.INVISIBLE);
      subtitleLabel.setVisibility(View.VISIBLE);
    }
  }


  private
  void requestFingerprintForDecryption(String description)
  {
    // Two checks: whether a fingerprint request can be prepared at all, and whether the key that
    // decrypts the stored password is still usable.
    if (((__ui_viewmodels_DSSViewModelWithUser) viewModel).canRequestFingerprintForPasswordDecryption()) {
      if (((__ui_viewmodels_DSSViewModelWithUser) viewModel).canAccessKeyForPasswordDecryption()) {
        requireFingerprint(description,
                           getString(R.string.dsssdk_message_fingerprint_required),
                           getString(R.string.dsssdk_action_close),
                           ((__ui_viewmodels_DSSViewModelWithUser) viewModel).cryptoObject,
                           new FingerprintCallback() {
                             @Override
                             public
                             void onSuccess(BiometricPrompt.CryptoObject crypto)
                             {
                               __ui_viewmodels_DSSViewModelWithUser userViewModel =
                                   (__ui_viewmodels_DSSViewModelWithUser) viewModel;
                               // The authenticated crypto object replaces the view model's own,
                               // which is then used to decrypt the stored password and submit it
                               // as credentials.
                               userViewModel.cryptoObject = crypto;
                               userViewModel.tryDecryptAndSubmitPassword();
                             }

                             @Override
                             public
                             void onError(String message)
                             {
                               ((__ui_viewmodels_DSSViewModelWithUser) viewModel).setMessage(
                                   new UiMessage().setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
                                                  .setDescription(message)
                                                  .setPrimaryAction(getString(R.string.dsssdk_action_close),
                                                                    () -> {}));
                             }

                             @Override
                             public
                             void onCancelled(int reason)
                             {
                               // A cancelled prompt only logs, leaving the user on the PIN or
                               // password entry.
                               DssLog.warning(TAG, "Cancelled providing fingerprint");
                             }
                           });
      } else {
        // When the key is no longer usable, both fingerprint controls are hidden for the rest of
        // the screen and an invalidated-fingerprint dialog is shown.
        keyboard.hideFingerprintButton();
        fingerprintIcon.setVisibility(View.GONE);
        ((__ui_viewmodels_DSSViewModelWithUser) viewModel).setMessage(
            new UiMessage().setTitleId(R.string.dsssdk_dialog_fingerprint_invalidated)
                           .setDescription(getString(R.string.dsssdk_message_fingerprint_invalidated))
                           .setPrimaryAction(getString(R.string.dsssdk_action_close), () -> {}));
      }
    } else {
      DssLog.error(TAG, "Failed to prepare for biometric authentication request");
    }
  }

  /**
   * Offers fingerprint protection after credentials are set up; every branch ends in
   * finishRegisteringNewFingerprint, either directly or from a dialog button, and passes true only
   * when protectWithFingerprint succeeds.
   */
  void requestFingerprintForRegistration(String description,
                                         String message,
                                         String cancelButtonText)
  {
    if (((__ui_viewmodels_DSSViewModelWithUser) viewModel).canUseFingerprintInsteadOfPassword()) {
      requireFingerprint(description,
                         message,
                         cancelButtonText,
                         ((__ui_viewmodels_DSSViewModelWithUser) viewModel).cryptoObject,
                         new FingerprintCallback() {
                           @Override
                           public
                           void onSuccess(BiometricPrompt.CryptoObject crypto)
                           {
                             __ui_viewmodels_DSSViewModelWithUser userViewModel =
                                 (__ui_viewmodels_DSSViewModelWithUser) viewModel;
                             userViewModel.cryptoObject = crypto;
                             // protectWithFingerprint uses the crypto object just stored; if it
                             // returns false, the failure dialog finishes registration with false
                             // when closed.
                             if (userViewModel.protectWithFingerprint()) {
                               ((__ui_viewmodels_DSSViewModelWithUser) viewModel).finishRegisteringNewFingerprint(true);
                             } else {
                               ((__ui_viewmodels_DSSViewModelWithUser) viewModel).setMessage(
                                   new UiMessage().setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
                                                  .setDescription(getString(R.string.dsssdk_error_fingerprint_usage_failed))
                                                  .setPrimaryAction(getString(R.string.dsssdk_action_close),
                                                                    () -> ((__ui_viewmodels_DSSViewModelWithUser) viewModel).finishRegisteringNewFingerprint(false)));
                             }
                           }

                           @Override
                           public
                           void onError(String message)
                           {
                             ((__ui_viewmodels_DSSViewModelWithUser) viewModel).setMessage(
                                 new UiMessage().setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
                                                .setDescription(message)
                                                .setPrimaryAction(getString(R.string.dsssdk_action_continue_without_fingerprint),
                                                                  () -> ((__ui_viewmodels_DSSViewModelWithUser) viewModel).finishRegisteringNewFingerprint(false)));
                           }

                           @Override
                           public
                           void onCancelled(int reason)
                           {
                             // Unlike the decryption prompt, cancelling here ends registration
                             // without fingerprint.
                             DssLog.warning(TAG, "Cancelled providing fingerprint");
                             ((__ui_viewmodels_DSSViewModelWithUser) viewModel).finishRegisteringNewFingerprint(false);
                           }
                         });
    } else {
      DssLog.error(TAG, "Failed to prepare for biometric authentication request");
      ((__ui_viewmodels_DSSViewModelWithUser) viewModel).finishRegisteringNewFingerprint(false);
    }
  }

  private
  void authenticateWithFingerprint()
  {
    // REQUIRED_PIN_FOR_KEYS gets its own device-PIN prompt title; every other type uses the
    // generic title.
    String description =
        ((__ui_viewmodels_DSSViewModelWithUser) viewModel).credentialsType == __ui_viewmodels_DSSViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS
            ? getString(R.string.dsssdk_title_fingerprint_required_pin)
            : getString(R.string.dsssdk_title_fingerprint_required);
    requestFingerprintForDecryption(description);
  }
}
