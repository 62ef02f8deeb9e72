/*
 * Shows the registration QR code so the user can scan it on the original device, and lets them
 * check the registration status or postpone. initializeViews decodes the user's base64 QR data
 * into a bitmap sized to the screen, wires the buttons to the registration view model, and
 * observes its state to toggle the check button and report an unconfirmed device. The toolbar is
 * optional: it is left out of the required-view check, and each use of it is guarded for null.
 * Enter and exit animations come from the configured appearance when one is present, and otherwise
 * from the superclass.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

public final class __ui_fragments_DSSAwaitingDeviceFragment extends __ui_fragments_DSSFragment {

    private Toolbar toolbar;

    private ImageView qrImage;

    private AppCompatTextView checkStatusButton;
    private AppCompatTextView postponeButton;

    private TextView titleLabel;

    @Override
    protected int getEnterAnimation() {

        if (_MyDssCore.getAppearance() != null) {
            return _MyDssCore.getAppearance().animations.awaitingDevice.animationEnter;

        } else {
            return super.getEnterAnimation();
        }
    }

    @Override
    protected int getExitAnimation() {

        if (_MyDssCore.getAppearance() != null) {
            return _MyDssCore.getAppearance().animations.awaitingDevice.animationExit;

        } else {
            return super.getExitAnimation();
        }
    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {

        // The container supplies layout params, but the view is not attached, because the fragment
        // framework attaches the returned view itself.
        return inflater.inflate(
                layoutMapper.getFragments().getAwaitingDeviceFragmentLayoutId(),
                container,
                false
        );
    }

    @Override
    protected DSSError mapViews() {

        // A ClassCastException means a view with one of these ids has an unexpected type. It is
        // reported as an incorrect custom layout error.
        try {
            toolbar = rootView.findViewById(R.id.dsssdk_toolbar);

            qrImage = rootView.findViewById(R.id.dsssdk_qr_code_image_view);

            checkStatusButton = rootView.findViewById(R.id.dsssdk_button_check_registration_status);
            postponeButton = rootView.findViewById(R.id.dsssdk_button_postpone_checking_status);

            titleLabel = rootView.findViewById(R.id.dsssdk_title);
        } catch (ClassCastException e) {
            DssLog.error("DSSAwaitingDeviceFragment", "Error custom mapping view", e);

            return new DSSError(DSSError.DSS_ERROR_UI_CUSTOM_LAYOUT_INCORRECT);
        }

        // The toolbar is not passed here, so a layout without it still maps successfully.
        return checkMappingAllSdkViews(qrImage, checkStatusButton, postponeButton, titleLabel);
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // Sets every mapped view visible with its default text, and touches the toolbar only when
        // it is present.
        titleLabel.setText(R.string.dsssdk_title_scan_qr_at_original_device);
        titleLabel.setVisibility(View.VISIBLE);

        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }

        qrImage.setVisibility(View.VISIBLE);

        checkStatusButton.setText(R.string.dsssdk_action_check_registration_status);
        checkStatusButton.setVisibility(View.VISIBLE);

        postponeButton.setText(R.string.dsssdk_action_postpone_checking_registration_status);
        postponeButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initializeViews() {

        if (toolbar != null) {
            toolbar.setTitle(null);
            toolbar.setNavigationIcon(R.drawable.dsssdk_icon_back);
            // Tapping anywhere on the toolbar acts as back, just like tapping its navigation icon.
            toolbar.setOnClickListener((v) -> getHostActivity().onBackPressed());
            toolbar.setNavigationOnClickListener((v) -> getHostActivity().onBackPressed());
        }

        try {
            String qrString = ((__ui_viewmodels_DSSRegistrationViewModel) viewModel).user
                    .qrCode;
            DssLog.debug("DSSAwaitingDeviceFragment", "Raw (base64) QR code data to be shown: " + qrString);
            // A null code is thrown to the outer catch, which only logs, so the image view is left
            // without a bitmap. Invalid base64 makes Base64.decode throw and ends the same way.
            if (qrString == null) {
                throw new Exception("QR-code value extracted from user is null");
            }
            byte[] qrBytes = Base64.decode(qrString, Base64.DEFAULT);
            if (qrBytes == null) {
                throw new Exception("Cannot decode QR-code");
            }

            // Sizing failures are caught separately, so the bitmap is still set even if the
            // dimensions cannot be changed.
            try {

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getHostActivity().getWindowManager()
                        .getDefaultDisplay()
                        .getMetrics(displayMetrics);

                // The image becomes a square at 88% of the screen width. On a 1080-pixel-wide
                // screen that is 950.4, truncated to 950 pixels on each side.
                int screenWidth = (int) (displayMetrics.widthPixels * 0.88);
                qrImage.getLayoutParams().height = screenWidth;
                qrImage.getLayoutParams().width = screenWidth;
            } catch (Exception e) {
                DssLog.error("DSSAwaitingDeviceFragment", "Cannot show QR-code as required", e);
            }

            // decodeByteArray returns null when the bytes are not a supported image, which leaves
            // the view empty.
            qrImage.setImageBitmap(BitmapFactory.decodeByteArray(qrBytes, 0, qrBytes.length));
        } catch (Exception e) {
            DssLog.error("DSSAwaitingDeviceFragment", "Caught exception trying to display QR", e);
        }

        checkStatusButton.setOnClickListener(view ->
                ((__ui_viewmodels_DSSRegistrationViewModel) viewModel).checkStatus(true)
        );

        postponeButton.setOnClickListener(view ->
                ((__ui_viewmodels_DSSRegistrationViewModel) viewModel).postpone()
        );

        ((__ui_viewmodels_DSSRegistrationViewModel) viewModel).getState()
                .observe(getViewLifecycleOwner(), state -> {
                    DssLog.debug("DSSAwaitingDeviceFragment", "Observed state: " + state);
                    // State 3 marks a check in progress and disables the button so it cannot be
                    // tapped again. States 4 and 5 end the check, and state 5 also shows a long
                    // toast saying the device is not confirmed. Null and other values leave the
                    // views untouched.
                    if (state != null) {
                        switch (state) {
                            case 3: {
                                checkStatusButton.setEnabled(false);
                                checkStatusButton
                                        .setText(R.string.dsssdk_label_checking_registration_status);
                                break;
                            }

                            case 4:
                            case 5: {

                                checkStatusButton.setEnabled(true);
                                checkStatusButton.setText(R.string.dsssdk_action_check_registration_status);
                                if (state == 5) {
                                    Toast.makeText(getHostActivity(),
                                            R.string.dsssdk_message_device_not_confirmed,
                                            Toast.LENGTH_LONG)
                                        .show();
                                }
                                break;
                            }
                        }
                    }
                });
    }

    @Override
    protected void setAppearance(Appearance appearance) {

        // Toolbar theming is skipped when the layout has no toolbar. The other three views are
        // required by mapViews.
        if (toolbar != null) {
            appearance.applyTheme(toolbar);
        }

        appearance.applyTheme(checkStatusButton, appearance.buttons.checkStatus);
        appearance.applyTheme(postponeButton, appearance.buttons.postpone);
        appearance.applyTheme(titleLabel, appearance.labels.awaitingTitle);
    }
}
