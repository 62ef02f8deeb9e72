/*
 * Builds a full-screen SDK dialog around a root view that the subclass supplies, and styles its
 * window from the current Appearance. onCreateDialog first gets the shared view model from the
 * host activity. It then asks the subclass for its root view, maps its views, resets them and
 * initializes them, in that order, and afterwards sets the content, bar colors, background, size
 * and animations. If mapping fails, the dialog is returned without content or styling. Cancelling
 * the dialog is passed on to an optional listener set through setListener.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

abstract class DssDialogFragment extends DialogFragment {
    protected View rootView;
    /**
     * Read when the fragment is constructed; onCreateDialog checks isChanged() and picks a
     * transparent window background when it reports a change.
     */
    protected LayoutMapper layoutMapper = MyDss.getLayoutsMapper();
    /**
     * Set in onCreateDialog from an activity-scoped ViewModelProvider, so every dialog of one host
     * activity gets that activity's instance of the class it reports. It stays null until
     * onCreateDialog runs.
     */
    BaseDssViewModel viewModel;

    /**
     * Receives cancel() when the dialog is cancelled; while null, nothing is forwarded.
     */
    private DialogInterface cancelListener;

    /**
     * Called once per onCreateDialog with the host activity's inflater; the result becomes
     * rootView and the dialog content.
     */
    protected abstract View getRootView(LayoutInflater inflater);

    /**
     * Returning false makes onCreateDialog stop before resetting, initializing or attaching the
     * views.
     */
    protected abstract boolean mapViews();

    protected abstract void initializeViews();

    protected abstract void resetSdkViewsToDefaultParams();

    /**
     * Paints the dialog window's status and navigation bars and sets their light appearance. A bar
     * whose color resource is 0 is left alone, including its light flag. On R and later a
     * WindowInsetsController call with a mask changes only the matching light-bar bit. Below R the
     * decor view's system UI flags are edited instead, and the navigation-bar flag is applied only
     * from O. Any exception is logged and swallowed.
     */
    private void applyBarColors(Window window, Appearance appearance) {
        if (window == null) {
            DssLog.warning("DSSDialogFragment", "Window is null, cannot customize colors for bars");
            return;
        }

        if (appearance == null) {
            DssLog.warning("DSSDialogFragment", "Appearance is null, cannot customize colors for bars");
            return;
        }

        int statusBarColor, navigationBarColor;
        boolean isLightStatusBar, isLightNavigationBar;
        // Only a loader dialog that shows the plain progress bar uses the ordinary screen bar
        // colors. Every other dialog, including a loader without the plain bar, uses the
        // dialog-specific colors.
        if (
                this instanceof __ui_dialogs_DSSLoaderDialogFragment &&
                        appearance.plainProgressBarUsed
        ) {
            DssLog.debug("DSSDialogFragment",
                    "Plain loader is used, status and navigation bars will be painted in usual colors"
            );
            statusBarColor = appearance.baseAppearance.statusBarColor;
            navigationBarColor = appearance.baseAppearance.navigationBarColor;
            isLightStatusBar = appearance.baseAppearance.isLightStatusBar;
            isLightNavigationBar = appearance.baseAppearance.isLightNavigationBar;
        } else {
            statusBarColor = appearance.baseAppearance.statusBarColorForDialogs;
            navigationBarColor = appearance.baseAppearance.navigationBarColorForDialogs;
            isLightStatusBar = appearance.baseAppearance.isLightStatusBarForDialogs;
            isLightNavigationBar = appearance.baseAppearance.isLightNavigationBarForDialogs;
        }

        try {
            // Without this flag, the setStatusBarColor and setNavigationBarColor calls below have
            // no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (navigationBarColor != 0) {
                window.setNavigationBarColor(ResourcesCompat.getColor(getResources(), navigationBarColor, null));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController controller = window.getInsetsController();
                    int systemBarsAppearance = isLightNavigationBar
                            ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                            : 0;
                    // The second argument is the mask, so only the light-navigation bit changes.
                    // For example, isLightNavigationBar false passes 0 with that mask and clears
                    // just that bit.
                    controller.setSystemBarsAppearance(systemBarsAppearance,
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                } else {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from O, so on older
                        // releases only the color is applied.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            int flags = decorView.getWindowSystemUiVisibility();
                            if (isLightNavigationBar) {
                                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                                decorView.setSystemUiVisibility(flags);
                            } else {
                                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    }
                }
            }

            if (statusBarColor != 0) {
                window.setStatusBarColor(ResourcesCompat.getColor(getResources(), statusBarColor, null));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController controller = window.getInsetsController();
                    int systemBarsAppearance = isLightStatusBar
                            ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            : 0;
                    controller.setSystemBarsAppearance(systemBarsAppearance,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                } else {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        // Read-modify-write keeps the other visibility flags, such as the
                        // navigation-bar flag set above.
                        int flags = decorView.getWindowSystemUiVisibility();
                        if (isLightStatusBar) {
                            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                            decorView.setSystemUiVisibility(flags);
                        } else {
                            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                            decorView.setSystemUiVisibility(flags);
                        }
                    }
                }
            }
        } catch (Exception e) {
            DssLog.error("DSSDialogFragment", "Caught exception trying to customize dialog window", e);
        }
    }

    /**
     * Returns the window animation style from the appearance, or 0 when there is no appearance or
     * the configured value is -1.
     */
    protected int getAnimations() {
        Appearance appearance = _MyDssCore.getAppearance();
        if (appearance != null) {
            if (
                appearance.animations.dialog.windowAnimations != -1
            ) {
                return appearance.animations.dialog.windowAnimations;
            }
        }

        return 0;
    }

    /**
     * Casts the attached activity, so the host must be a DssActivity.
     */
    protected DssActivity getHostActivity() {
        return (DssActivity) getActivity();
    }

    /**
     * Logs and returns false at the first null view. For each non-null view it logs the resource
     * name, which requires the view to have a resource id. With no arguments it returns true.
     */
    protected boolean isMappingAllSdkViews(View... views) {
        for (View view : views) {
            if (view == null) {
                DssLog.error("DSSDialogFragment", "Error custom mapping view: view not found");
                return false;
            }
            DssLog.debug("DSSDialogFragment", "Mapping view ok: " + getResources().getResourceName(view.getId()));
        }

        return true;
    }

    protected void setListener(DialogInterface listener) {
        cancelListener = listener;
    }

    /**
     * Lets the base class handle the cancel first, then forwards it to cancelListener.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        if (cancelListener != null) {
            cancelListener.cancel();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Appearance appearance = _MyDssCore.getAppearance();
        Dialog dialog = new Dialog(getActivity(), R.style.dsssdk_DialogFragment);
        // requireActivity() throws IllegalStateException when the fragment is detached; the model
        // class comes from the host's getViewModelClass().
        viewModel = (BaseDssViewModel) new ViewModelProvider(requireActivity()).get(getHostActivity().getViewModelClass());
        rootView = getRootView(getHostActivity().getLayoutInflater());
        if (!mapViews()) {
            DssLog.error("DSSDialogFragment", "Error custom mapping view");
            return dialog;
        }
        // Defaults are restored before initializeViews runs, so subclass initialization starts
        // from reset views.
        resetSdkViewsToDefaultParams();
        initializeViews();
        // Must come before setContentView, because Android rejects requestWindowFeature once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);

        Window window = dialog.getWindow();
        if (window != null) {
            DssLog.debug("DSSDialogFragment", "Setting up dialog layout");
            try {
                applyBarColors(window, appearance);

                // The background is transparent when there is no appearance or the layout mapper
                // changed. A plain-progress loader uses the loader background color. Any other
                // dialog uses the dialog background color, or transparent when that is 0.
                if (appearance == null || layoutMapper.isChanged()) {
                    window.setBackgroundDrawableResource(
                        R.color.dsssdk_colorDialogTransparent
                    );
                } else {
                    if (
                        this instanceof __ui_dialogs_DSSLoaderDialogFragment &&
                        appearance.plainProgressBarUsed
                    ) {
                        window.setBackgroundDrawableResource(
                            appearance.views.loader.backgroundColor
                        );
                    } else {
                        if (appearance.views.dialog.backgroundColor != 0) {
                            window.setBackgroundDrawableResource(
                                appearance.views.dialog.backgroundColor
                            );
                        } else {
                            window.setBackgroundDrawableResource(
                                R.color.dsssdk_colorDialogTransparent
                            );
                        }
                    }
                }
                // Makes the dialog window fill the screen in both directions.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (getAnimations() != -1) {
                    window.setWindowAnimations(getAnimations());
                }
            } catch (Exception e) {
                DssLog.error("DSSDialogFragment", "Caught exception trying to customize dialog window", e);
            }
        }

        return dialog;
    }

    /**
     * Any exception from dismiss(), such as one raised after the fragment state was saved, is
     * logged instead of propagated.
     */
    protected void tryDismiss() {
        DssLog.debug("DSSDialogFragment", "tryDismiss()");

        try {
            dismiss();
        } catch (Exception e) {
            DssLog.error("DSSDialogFragment", "Exception caught dismissing the dialog", e);
        }
    }
}
