/*
 * Holds a theme as plain resource ids grouped by kind of view, and turns them into real colours,
 * sizes and tints when a screen passes a view to one of the applyTheme overloads. makeDefault
 * builds an instance with a context and a handful of SDK colours and styles set; the other ids
 * stay 0 and are skipped, so the layout's own values remain. Each applyTheme resolves ids through
 * the shared context field, so that field must be set before any non-zero value is applied. The
 * toolbar and PIN-dot helpers read the instance's own groups rather than a passed look.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * Theme of the SDK's screens. Colours and sizes are resource ids; 0 leaves what the layout
 * gives. Where the screens and the app name one item twice (buttons.primary and primaryButton,
 * labels.title and titleText, ...), both names hold the same object.
 */
public final class Appearance {

    /** A view's background colour. */
    public static class ViewAppearance {
        public int backgroundColor;
    }

    /** Text colour and size. */
    public static class TextAppearance {
        public int color;
        /**
         * A dimension resource id, read through getDimension and applied in pixels, not a size in
         * sp.
         */
        public int size;
    }

    /** Background colours (normal, pressed) and the text of a button. */
    public static class ButtonAppearance {
        public int backgroundColor;
        /**
         * Used only together with a non-zero backgroundColor; when this is 0 the pressed state
         * falls back to the normal colour.
         */
        public int backgroundColorPressed;
        /**
         * The button's label style; applyTheme for a button passes it on to the text overload,
         * which acts only if the view is a TextView.
         */
        public final TextAppearance appearance = new TextAppearance();
    }

    /** Tint of an image or icon. */
    public static class ImageAppearance {
        public int tint;
    }

    /** Enter and exit animations (anim resources; an exit of 0 means none). */
    public static class AnimationAppearanceView {
        public int animationEnter;
        public int animationExit;

        public AnimationAppearanceView(int animationEnter, int animationExit) {
            this.animationEnter = animationEnter;
            this.animationExit = animationExit;
        }
    }

    /** Window animations style of a dialog; -1 means none. */
    public static class WindowAnimationAppearance {
        /**
         * Starts at -1, while every other unset id in this class is 0.
         */
        public int windowAnimations = -1;
    }

    /**
     * Bar colours and light-bar flags, with a separate set for dialogs; none of the applyTheme
     * overloads read these fields.
     */
    public static class BaseAppearance {
        public int statusBarColor;
        public int navigationBarColor;
        public boolean isLightStatusBar;
        public boolean isLightNavigationBar;
        public int statusBarColorForDialogs;
        public int navigationBarColorForDialogs;
        public boolean isLightStatusBarForDialogs;
        public boolean isLightNavigationBarForDialogs;
    }

    public static class Views {
        /**
         * Each name is a separate object, so unlike Labels and Buttons no two names here share
         * one.
         */
        public final ViewAppearance theme = new ViewAppearance(), background = new ViewAppearance(),
                screenBackground = new ViewAppearance(), documentBackground = new ViewAppearance(),
                dialogBackground = new ViewAppearance(), dialogLayout = new ViewAppearance(),
                plainLoaderBackground = new ViewAppearance(), progressBar = new ViewAppearance(),
                progressBarTint = new ViewAppearance(), pdfPage = new ViewAppearance(),
                pdfPageSeparator = new ViewAppearance(), menuCard = new ViewAppearance(),
                bottomSheet = new ViewAppearance(), scannerRoot = new ViewAppearance(),
                dialog = new ViewAppearance(), loader = new ViewAppearance();
    }

    public static class Labels {
        /**
         * titleText is assigned title and errorStyle error, so a value set through either name is
         * seen through both; applyTheme for a toolbar reads title.color.
         */
        public final TextAppearance title = new TextAppearance(), titleText = title,
                error = new TextAppearance(), errorStyle = error,
                descriptionText = new TextAppearance(), captionTitle = new TextAppearance(),
                captionValue = new TextAppearance(), subtitleStyle = new TextAppearance(),
                instructions = new TextAppearance(), passwordInput = new TextAppearance(),
                pinInputStyle = new TextAppearance(), message = new TextAppearance(),
                awaitingTitle = new TextAppearance(), profileTitle = new TextAppearance(),
                sliderTitle = new TextAppearance(), infoTitle = new TextAppearance(),
                infoValue = new TextAppearance(), scannerStatus = new TextAppearance();
    }

    public static class Buttons {
        /**
         * primaryButton, secondaryButton and forgotPinStyle alias primary, secondary and
         * forgotPIN; forgotPasswordStyle is its own object and does not follow forgotPIN.
         */
        public final ButtonAppearance primary = new ButtonAppearance(), primaryButton = primary,
                secondary = new ButtonAppearance(), secondaryButton = secondary,
                forgotPIN = new ButtonAppearance(), forgotPinStyle = forgotPIN,
                forgotPasswordStyle = new ButtonAppearance(), keyboardKey = new ButtonAppearance(),
                pinDot = new ButtonAppearance(), confirm = new ButtonAppearance(),
                decline = new ButtonAppearance(), menuItem = new ButtonAppearance(),
                yes = new ButtonAppearance(), no = new ButtonAppearance(),
                checkBox = new ButtonAppearance(), selectionCheckBox = new ButtonAppearance(),
                selectedDocsCounter = new ButtonAppearance(), postpone = new ButtonAppearance(),
                checkStatus = new ButtonAppearance(), moreDetailsButton = new ButtonAppearance();
    }

    public static class Images {
        /**
         * questionIcon aliases question; the other images are distinct objects.
         */
        public final ImageAppearance question = new ImageAppearance(), questionIcon = question,
                closeButton = new ImageAppearance(), switchCamera = new ImageAppearance(),
                pickQr = new ImageAppearance(), enableFlash = new ImageAppearance(),
                disableFlash = new ImageAppearance(), download = new ImageAppearance(),
                keyboardDelete = new ImageAppearance(), keyboardFingerprint = new ImageAppearance();
    }

    public static class Icons {
        public final ImageAppearance menuIcon = new ImageAppearance();
    }

    public static class Animations {
        /**
         * Every screen transition starts as R.anim.nothing in both directions; wrongPin has only
         * an enter animation, and titleChange pairs a slide out with a slide in.
         */
        public final AnimationAppearanceView
                transitions = new AnimationAppearanceView(R.anim.nothing, R.anim.nothing),
                scanner = new AnimationAppearanceView(R.anim.nothing, R.anim.nothing),
                document = new AnimationAppearanceView(R.anim.nothing, R.anim.nothing),
                createPasswordFragment = new AnimationAppearanceView(R.anim.nothing, R.anim.nothing),
                awaitingDevice = new AnimationAppearanceView(R.anim.nothing, R.anim.nothing),
                operationScreen = new AnimationAppearanceView(R.anim.nothing, R.anim.nothing),
                profileScreen = new AnimationAppearanceView(R.anim.nothing, R.anim.nothing),
                wrongPin = new AnimationAppearanceView(R.anim.shake, 0),
                titleChange = new AnimationAppearanceView(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
        /**
         * makeDefault gives both an SDK style; an Appearance made with new keeps -1 in each.
         */
        public final WindowAnimationAppearance dialog = new WindowAnimationAppearance(),
                windowParams = new WindowAnimationAppearance();
    }

    /**
     * Needed by every applyTheme that resolves an id; makeDefault sets it, while a bare new
     * Appearance leaves it null.
     */
    public Context context;
    /**
     * This class never sets it, so it stays false unless a caller assigns it.
     */
    public boolean plainProgressBarUsed;
    public final BaseAppearance baseAppearance = new BaseAppearance();
    public final Views views = new Views();
    public final Labels labels = new Labels();
    public final Buttons buttons = new Buttons();
    public final Images images = new Images();
    public final Icons icons = new Icons();
    public final Animations animations = new Animations();

    /**
     * The SDK's own look: the colours that its screens read unconditionally get the SDK's
     * colour resources, everything else stays as the layouts give it.
     */
    public static Appearance makeDefault(Context context) {
        Appearance appearance = new Appearance();
        appearance.context = context;
        // Primary buttons and PIN dots get a normal and a pressed colour, the loader a background,
        // and both window animation groups an SDK style; every other id stays 0 and is skipped by
        // applyTheme.
        appearance.buttons.primary.backgroundColor = R.color.dsssdk_colorButtonNormal;
        appearance.buttons.primary.backgroundColorPressed = R.color.dsssdk_colorButtonPressed;
        appearance.buttons.pinDot.backgroundColor = R.color.dsssdk_color_grey_6;
        appearance.buttons.pinDot.backgroundColorPressed = R.color.dsssdk_color_green_2;
        appearance.views.loader.backgroundColor = R.color.dsssdk_colorBackground;
        appearance.animations.dialog.windowAnimations = R.style.dsssdk_DialogAnimations;
        appearance.animations.windowParams.windowAnimations = R.style.dsssdk_LoaderAnimations;
        return appearance;
    }

    public boolean isPlainProgressBarUsed() {
        return plainProgressBarUsed;
    }

    /**
     * Resolves a colour resource id to an ARGB value with the stored context; callers test the id
     * against 0 before calling.
     */
    private int color(int resource) {
        return ContextCompat.getColor(context, resource);
    }

    public void applyTheme(View view, ViewAppearance look) {
        // A null view or an unset colour leaves the view untouched; look itself must not be null.
        if (view == null || look.backgroundColor == 0) {
            return;
        }
        // A progress bar takes the colour as the tint of its indeterminate spinner instead of as a
        // background.
        if (view instanceof ProgressBar) {
            ((ProgressBar) view).setIndeterminateTintList(ColorStateList.valueOf(color(look.backgroundColor)));
        } else {
            view.setBackgroundColor(color(look.backgroundColor));
        }
    }

    public void applyTheme(View view, TextAppearance look) {
        // instanceof is also false for null, so a null or non-text view is ignored; colour and
        // size are each applied only when set.
        if (!(view instanceof TextView)) {
            return;
        }
        if (look.color != 0) {
            ((TextView) view).setTextColor(color(look.color));
        }
        if (look.size != 0) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(look.size));
        }
    }

    public void applyTheme(View view, ButtonAppearance look) {
        if (view == null) {
            return;
        }
        // Without a normal colour the pressed colour is ignored too, and the background is left as
        // is.
        if (look.backgroundColor != 0) {
            int normal = color(look.backgroundColor);
            int pressed = look.backgroundColorPressed != 0 ? color(look.backgroundColorPressed) : normal;
            // A state list matches its first fitting entry, so the pressed entry must come before
            // the empty catch-all; swapped, the normal colour would win in every state. Normal A
            // with pressed 0 gives {A, A}, so pressing shows no change.
            ColorStateList tint = new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}}, new int[]{pressed, normal});
            // Check boxes and other compound buttons get the tint on their check mark, not their
            // background.
            if (view instanceof CompoundButton) {
                ((CompoundButton) view).setButtonTintList(tint);
            } else {
                view.setBackgroundTintList(tint);
            }
        }
        // Runs even when no background colour is set; it does nothing unless the view is a
        // TextView.
        applyTheme(view, look.appearance);
    }

    /** A menu item of a popup (the item inside its menu view). */
    public void applyTheme(View menu, TextView item, ButtonAppearance look) {
        // Only the item is themed; the menu view is not used.
        applyTheme(item, look);
    }

    public void applyTheme(View view, ImageAppearance look) {
        // A tint of 0 or a view that is not an ImageView leaves it as is; setColorFilter tints the
        // whole drawable with one colour.
        if (view instanceof ImageView && look.tint != 0) {
            ((ImageView) view).setColorFilter(color(look.tint));
        }
    }

    /** A screen's toolbar: the screen background behind the title's colour. */
    public void applyTheme(Toolbar toolbar) {
        // Reads the instance's own views.background and labels.title rather than a passed look, so
        // only those two settings reach a toolbar.
        applyTheme(toolbar, views.background);
        if (labels.title.color != 0) {
            toolbar.setTitleTextColor(color(labels.title.color));
        }
    }

    /** An empty PIN dot. */
    public void applyThemeForDot(AppCompatImageView dot) {
        // Only the pinDot normal colour is used here; its pressed colour is not applied by this
        // method.
        if (buttons.pinDot.backgroundColor != 0) {
            dot.setColorFilter(color(buttons.pinDot.backgroundColor));
        }
    }
}
