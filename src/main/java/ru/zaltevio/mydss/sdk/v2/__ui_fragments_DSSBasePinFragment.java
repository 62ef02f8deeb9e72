/*
 * Shared base for PIN entry screens, holding the common views and the error feedback behaviour.
 * showError displays the message and then either clears a strong-password text input or animates
 * the PIN layout through animateView. animateView chains an enter animation and an optional exit
 * animation and reports progress to an AnimationCallback. PassWatcher forwards every text change
 * to a supplied action, and setTextToViewWithPassWatcher detaches it while text is set in code so
 * that those changes do not trigger it.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

abstract class __ui_fragments_DSSBasePinFragment extends __ui_fragments_DSSFragment {

    protected TextView errorLabel;
    protected TextView subtitleLabel;
    protected Toolbar toolbar;

    protected __ui_layouts_DSSPINLayout pinLayout;
    protected __ui_layouts_DSSKeyboard keyboard;

    protected AppCompatTextView messageLabel;

    protected EditText pinInput;

    /**
     * Defaults to six, and subclasses can assign another value.
     */
    protected int pinLength = 6;

    protected PassWatcher passWatcher;

    /**
     * Runs the enter animation, then the exit animation if one is configured; an exit id of 0
     * means none. Callback order is onStart, then onEnterAnimationEnd, then onAnimationFinished,
     * which comes after the exit ends or right after the enter when there is no exit.
     */
    protected void animateView(final View view, Appearance.AnimationAppearanceView animation,
                               AnimationCallback callback) {

        final Animation enterAnimation = AnimationUtils.loadAnimation(requireContext(),
                animation.animationEnter);

        Animation exitAnimation = null;

        if (animation.animationExit != 0) {
            exitAnimation = AnimationUtils.loadAnimation(requireContext(), animation.animationExit);
        }

        final Animation finalExitAnimation = exitAnimation;
        enterAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                callback.onStart();
            }

            @Override
            public void onAnimationEnd(Animation animation1) {
                callback.onEnterAnimationEnd();
                if (finalExitAnimation != null) {
                    finalExitAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation2) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation2) {
                            callback.onAnimationFinished();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation2) {
                        }
                    });

                    view.startAnimation(finalExitAnimation);

                } else {
                    callback.onAnimationFinished();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(enterAnimation);
    }

    protected static class PassWatcher implements TextWatcher {

        private final Runnable changeAction;

        public PassWatcher(Runnable changeAction) {
            this.changeAction = changeAction;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            changeAction.run();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    protected void setTextToViewWithPassWatcher(EditText view, String text) {
        // The watcher is removed around setText so that changes made in code, such as clearing the
        // input, do not run the change action. It is added back afterwards even if it was not
        // attached before.
        view.removeTextChangedListener(passWatcher);
        view.setText(text);
        view.addTextChangedListener(passWatcher);
    }

    /**
     * By default the keyboard is left usable after the animation.
     */
    protected void showError(String errorMessage) {

        showError(errorMessage, false);
    }

    protected void showError(String errorMessage, final boolean keyboardLocked) {
        errorLabel.setVisibility(View.VISIBLE);
        errorLabel.setText(errorMessage);

        Appearance.AnimationAppearanceView animationAppearanceView;

        if (_MyDssCore.getAppearance() != null) {
            animationAppearanceView = _MyDssCore.getAppearance().animations.wrongPin;
        } else {
            // Without an appearance, the shake animation is used with no exit animation.
            animationAppearanceView = new Appearance.AnimationAppearanceView(R.anim.shake, 0);
        }

        // Outside the activation-required flow, a strong password entered as text is simply
        // cleared without animation. Every other case animates the PIN layout.
        if (((__ui_viewmodels_DSSViewModelWithUser) viewModel).credentialsType
                != __ui_viewmodels_DSSViewModelWithUser.CredentialsType.ACTIVATION_REQUIRED
                && ((__ui_viewmodels_DSSViewModelWithUser) viewModel).getPasswordPolicy()
                == _Password.PasswordPolicy.Strong) {
            setTextToViewWithPassWatcher(pinInput, "");

        } else {
            animateView(pinLayout, animationAppearanceView, new AnimationCallback() {
                @Override
                public void onAnimationFinished() {
                    pinLayout.clearPin();
                    // The keyboard stays disabled from the start of the animation until it
                    // finishes. It is then enabled again only when keyboardLocked is false.
                    keyboard.setEnabled(!keyboardLocked);
                }

                @Override
                public void onStart() {
                    keyboard.setEnabled(false);
                }

                @Override
                public void onEnterAnimationEnd() {
                }
            });
        }
    }

    /**
     * The points at which animateView reports progress, declared in the order they are called.
     */
    interface AnimationCallback {

        void onStart();

        void onEnterAnimationEnd();

        void onAnimationFinished();
    }

}
