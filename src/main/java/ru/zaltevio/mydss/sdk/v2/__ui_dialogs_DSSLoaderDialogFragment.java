/*
 * Loader dialog that picks between a plain spinner and a full loader panel. The views come from
 * the mapper's loader layout, and initializeViews chooses the variant. The appearance's
 * plain-progress-bar setting selects the spinner; otherwise the full panel with its label and
 * progress bar is shown. SDK theming is applied only to the default layout; with a custom layout,
 * only the visibilities switch.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class  __ui_dialogs_DSSLoaderDialogFragment extends DssDialogFragment {

    private ConstraintLayout loaderLayout;
    private ProgressBar plainProgressBar;
    private TextView descriptionLabel;
    private ProgressBar progressBar;

    @Override
    protected int getAnimations() {
        Appearance appearance = _MyDssCore.getAppearance();
        // With an appearance, a windowAnimations value of -1 becomes 0, and any other value is
        // returned unchanged. Without an appearance, the result is 0 as well.
        return appearance != null ? appearance.animations.windowParams.windowAnimations == -1 ? 0 : appearance.animations.windowParams.windowAnimations : 0;
    }

    @Override
    protected View getRootView(LayoutInflater inflater) {
        int layoutId = layoutMapper.getDialogs().getLoaderDialogLayoutId();
        // The layout is inflated with a null parent, so layout params on its root element are not
        // applied.
        return inflater.inflate(layoutId, null);
    }

    @Override
    protected void initializeViews() {
        Appearance appearance = _MyDssCore.getAppearance();
        // The default-layout branch also themes views. The custom-layout branch below only toggles
        // visibility and leaves styling to the host layout.
        if (!layoutMapper.isChanged()) {

            if (
                    appearance != null &&
                    appearance.isPlainProgressBarUsed()
            ) {
                DssLog.debug("DSSLoaderDialogFragment", "Showing plain loader, used appearance");
                // In plain mode, the root gets the plain loader background and only the tinted
                // spinner stays visible; the description label is not themed.
                appearance.applyTheme(rootView, appearance.views.plainLoaderBackground);
                loaderLayout.setVisibility(View.GONE);
                plainProgressBar.setVisibility(View.VISIBLE);
                appearance.applyTheme(plainProgressBar, appearance.views.progressBarTint);
            } else {
                DssLog.debug("DSSLoaderDialogFragment", "Showing full loader, used appearance");
                loaderLayout.setVisibility(View.VISIBLE);
                plainProgressBar.setVisibility(View.GONE);
                // The full loader is shown even without an appearance; in that case theming is
                // skipped.
                if (appearance != null) {
                    appearance.applyTheme(this.loaderLayout, appearance.views.dialogBackground);
                    appearance.applyTheme(this.descriptionLabel, appearance.labels.descriptionText);
                    appearance.applyTheme(this.progressBar, appearance.views.progressBarTint);
                }
            }
        } else {
            if (
                    appearance != null &&
                    appearance.isPlainProgressBarUsed()
            ) {
                DssLog.debug("DSSLoaderDialogFragment", "Showing plain loader, used custom layout");
                loaderLayout.setVisibility(View.GONE);
                plainProgressBar.setVisibility(View.VISIBLE);
            } else {
                DssLog.debug("DSSLoaderDialogFragment", "Showing full loader, used custom layout");
                loaderLayout.setVisibility(View.VISIBLE);
                plainProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean mapViews() {
        try {
            loaderLayout = rootView.findViewById(R.id.dsssdk_loader_layout);
            plainProgressBar = rootView.findViewById(R.id.dsssdk_plain_loader_progress_bar);
            descriptionLabel = rootView.findViewById(R.id.dsssdk_loader_description);
            progressBar = rootView.findViewById(R.id.dsssdk_loader_progress_bar);
        } catch (ClassCastException e) {
            DssLog.error("DSSLoaderDialogFragment", "Error custom mapping view", e);
            return false;
        }
        // A ClassCastException means a custom layout used one of these ids for an incompatible
        // view type. Mapping then reports false without checking for null views.
        return isMappingAllSdkViews(loaderLayout, plainProgressBar, descriptionLabel, progressBar);
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // The defaults hide both the loader panel and the plain spinner and restore the loading
        // text, which leaves initializeViews to choose which variant to reveal.
        loaderLayout.setVisibility(View.GONE);
        descriptionLabel.setText(R.string.dsssdk_label_loading);
        descriptionLabel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        plainProgressBar.setVisibility(View.GONE);
    }
}
