/*
 * Runs a continuous QR scanner on screen, drops results that parse as an int, and passes every
 * other result to the scanner view model for analysis. mapViews assigns the view fields that
 * initializeViews, the lifecycle methods and setAppearance later use, so mapping has to come
 * first. initializeViews sets up the decoder, status label, flash toggle, camera switch, gallery
 * pick and two LiveData observers. The scanner pauses itself after each forwarded result, and the
 * view model's state resumes it (-24) or pauses it (-23). onPause and onResume keep the camera in
 * step with the fragment lifecycle.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;
import java.util.List;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

/**
 * Фрагмент сканер, позволяет находить и читать QR-коды. Результат чтения передаётся во ViewModel.
 */
public final class __ui_fragments_DSSScannerFragment extends __ui_fragments_DSSFragment {

    private static final String TAG = "DSSScannerFragment";

    /**
     * Кнопка закрытия фрагмента
     */
    private AppCompatImageView closeButton;
    /**
     * Кнопка вызова галереи
     */
    private AppCompatImageView pickQrButton;
    /**
     * Представление сканера QR-кодов
     */
    private DecoratedBarcodeView barcodeView;
    /**
     * Кнопка переключения камер
     */
    private AppCompatImageView switchCameraButton;

    /**
     * Кнопка включения/выключения вспышки
     */
    private AppCompatImageView flashButton;

    @Override
    protected int getEnterAnimation() {
        // The scanner-specific enter animation from the configured appearance is used when one
        // exists; otherwise the base class default applies.
        Appearance appearance = _MyDssCore.getAppearance();
        if (appearance != null) {
            return appearance.animations.scanner.animationEnter;
        }
        return super.getEnterAnimation();
    }

    @Override
    protected int getExitAnimation() {
        Appearance appearance = _MyDssCore.getAppearance();
        if (appearance != null) {
            return appearance.animations.scanner.animationExit;
        }
        return super.getExitAnimation();
    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the inflated view is returned rather than added to the
        // container here.
        return inflater.inflate(layoutMapper.getFragments().getScannerFragmentLayoutId(), container, false);
    }

    @Override
    protected void initializeViews() {
        // Every setup step runs inside this try, so the first exception is logged and all later
        // steps are skipped, leaving the listeners and observers after it unset.
        try {
            closeButton.setOnClickListener(view -> getHostActivity().onBackPressed());
            BeepManager beepManager = new BeepManager(getHostActivity());
            beepManager.setBeepEnabled(false);
            barcodeView.getStatusView().setVisibility(View.VISIBLE);
            barcodeView.getViewFinder().setVisibility(View.VISIBLE);
            barcodeView.getStatusView().setText(R.string.dsssdk_message_focus_camera);
            barcodeView.getStatusView().setTextAppearance(R.style.dsssdk_FontRegular_Scanner);
            // The cast assumes the status view's parent supplies margin layout params; any other
            // kind throws and ends setup through the outer catch.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) barcodeView.getStatusView().getLayoutParams();
            int defaultMarginMedium = (int) getResources().getDimension(R.dimen.dsssdk_margin_medium);
            layoutParams.setMargins(defaultMarginMedium, defaultMarginMedium, defaultMarginMedium, defaultMarginMedium);
            barcodeView.getStatusView().setLayoutParams(layoutParams);
            // The intent is read before the decoder factory is set, since reading it sets a decoder
            // factory of its own (all formats, when the intent names none).
            barcodeView.initializeFromIntent(getHostActivity().getIntent());
            // Decoding is limited to QR codes, so other barcode formats in view produce no
            // callback.
            List<BarcodeFormat> decodeFormats = Collections.singletonList(BarcodeFormat.QR_CODE);
            barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(decodeFormats));
            barcodeView.setVisibility(View.VISIBLE);
            // With continuous decoding the callback fires for each decoded code until the view is
            // paused.
            barcodeView.decodeContinuous(new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult result) {
                    // The log line records only the length (0 for null), so the scanned content
                    // stays out of the log.
                    String resultText = result.getText();
                    // Содержимое QR-кода не пишется в журнал, только его длина
                    DssLog.debug(TAG, "Scanned: " + (resultText == null ? 0 : resultText.length()) + " chars");
                    try {
                        // Only text that Integer.parseInt accepts is dropped, and scanning then
                        // continues, e.g. "12345". Null text, text with letters such as "ABC", and
                        // digit strings beyond int range such as "99999999999" all throw and are
                        // forwarded. Pausing before analyzeQR stops further callbacks while the
                        // view model works.
                        Integer.parseInt(resultText);
                    } catch (NumberFormatException e) {
                        // Числовые результаты игнорируются, остальные передаются на анализ
                        barcodeView.pause();
                        ((DssScannerViewModel) viewModel).analyzeQR(resultText);
                    }
                }

                // Candidate points are not used; only complete results are handled.
                @Override
                public void possibleResultPoints(List<ResultPoint> resultPoints) {
                }
            });

            // Включение / выключение вспышки
            if (flashButton != null) {
                // The button starts in the torch-off state, so the first tap turns the torch on.
                if (hasCameraFlash()) {
                    // Если камера с вспышкой
                    flashButton.setVisibility(View.VISIBLE);
                    updateFlashButton(true);
                } else {
                    // Если камеры без вспышки
                    flashButton.setVisibility(View.GONE);
                }
            }

            // Настройка кнопки переключения камер
            if (switchCameraButton != null) {
                // The button is shown only when the view model returns both ids and both parse as
                // ints; otherwise it stays invisible but keeps its space in the layout.
                String frontCamera = ((DssScannerViewModel) viewModel).getFrontCameraId();
                String backCamera = ((DssScannerViewModel) viewModel).getBackCameraId();

                if ((frontCamera != null) && (backCamera != null)) {
                    try {
                        // The ids are parsed once here and captured by the click listener, so
                        // later changes in the view model do not reach it.
                        final int idFront = Integer.parseInt(frontCamera);
                        final int idBack = Integer.parseInt(backCamera);
                        // Показываем кнопку
                        switchCameraButton.setVisibility(View.VISIBLE);
                        // Назначаем слушатель
                        switchCameraButton.setOnClickListener(view -> {
                            // При нажатии останавливаем сканнер
                            barcodeView.pause();
                            // Проверяем - какая камера выбрана
                            // Если передняя - переключаем на заднюю, и наоборот
                            if (barcodeView.getCameraSettings().getRequestedCameraId() == idFront) {
                                // The camera is paused before the requested id changes and resumed
                                // after, so the switch takes effect when the camera opens again.
                                barcodeView.getCameraSettings().setRequestedCameraId(idBack);
                            } else {
                                // Any requested id other than idFront, including a starting id
                                // that matches neither, selects idFront. For example, with front 1
                                // and back 0, a request of 1 goes to 0, while a request of 0 or 5
                                // goes to 1.
                                barcodeView.getCameraSettings().setRequestedCameraId(idFront);
                            }
                            // Запускаем сканнер
                            barcodeView.resume();
                        });
                    } catch (NumberFormatException e) {
                        // A non-numeric id lands here after the button may already have been made
                        // visible, so it is explicitly hidden again.
                        DssLog.warning(TAG, "Failed to parse camera id", e);
                        // Скрываем кнопку переключения камер, так как она не используется
                        switchCameraButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    DssLog.warning(TAG, "Either front or back camera is not available");
                    // Скрываем кнопку переключения камер, так как она не используется
                    switchCameraButton.setVisibility(View.INVISIBLE);
                }
            }

            if (pickQrButton != null) {
                pickQrButton.setOnClickListener(view -> {
                    // The host activity must be a ScannerHostActivity; the cast runs on each tap,
                    // outside the setup try block.
                    ScannerHostActivity availableScanner = (ScannerHostActivity) getHostActivity();
                    availableScanner.pickQrFromGallery();
                });
            }
            // Подписываемся на изменение текущего статуса QR
            ((DssScannerViewModel)viewModel).getResultMessage().observe(this, message -> {
                // A null message leaves the current status text in place.
                if (message != null) {
                    barcodeView.getStatusView().setText(message);
                }
            });
            // Подписываемся на изменение состояния модели и соответственно изменяем состояние сканера
            ((DssScannerViewModel)viewModel).getState().observe(this, state -> {
                // Only -23 and -24 change the scanner; every other state value is ignored here.
                if (state == -23) {
                    barcodeView.pause();
                } else if (state == -24) {
                    barcodeView.resume();
                }
            });
        } catch (Exception e) {
            DssLog.error(TAG, "Caught exception when started scanning", e);
        }
    }

    @Override
    protected DSSError mapViews() {
        try {
            // The generic findViewById casts to the field type, so a custom layout with a
            // different view class at one of these ids throws ClassCastException.
            closeButton = rootView.findViewById(R.id.dsssdk_button_close);
            barcodeView = rootView.findViewById(R.id.view_barcode_scanner);
            switchCameraButton = rootView.findViewById(R.id.dsssdk_button_switch_camera);
            flashButton = rootView.findViewById(R.id.dsssdk_button_flash);
            pickQrButton = rootView.findViewById(R.id.dsssdk_button_pick_qr);
        } catch (ClassCastException e) {
            DssLog.error(TAG, "Error custom mapping view", e);
            return new DSSError(DSSError.DSS_ERROR_UI_CUSTOM_LAYOUT_INCORRECT);
        }
        // Only the close button and the scanner view are checked as required; the switch, flash
        // and pick buttons are optional and null-checked wherever they are used.
        return checkMappingAllSdkViews(closeButton, barcodeView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This relies on mapViews having set barcodeView before the fragment is paused.
        barcodeView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // The scanner stays hidden until initializeViews makes it visible, and the camera switch
        // stays invisible until both camera ids are validated.
        barcodeView.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);

        if (switchCameraButton != null) {
            // Если кнопка переключения камер имеется - то скрываем, но не удаляем
            switchCameraButton.setVisibility(View.INVISIBLE);
        }

        if (flashButton != null) {
            // Показываем кнопку управления вспышкой
            flashButton.setVisibility(View.VISIBLE);
        }

        if (pickQrButton != null) {
            pickQrButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setAppearance(Appearance appearance) {
        // The flash button is not themed here, because updateFlashButton chooses its image for
        // each torch state.
        appearance.applyTheme(rootView, appearance.views.scannerRoot);
        appearance.applyTheme(closeButton, appearance.images.closeButton);
        if (switchCameraButton != null) {
            appearance.applyTheme(switchCameraButton, appearance.images.switchCamera);
        }
        if (pickQrButton != null) {
            appearance.applyTheme(pickQrButton, appearance.images.pickQr);
        }
        appearance.applyTheme(barcodeView.getStatusView(), appearance.labels.scannerStatus);
    }

    /**
     * Метод проверки - имеется ли вспышка в телефоне
     * @return - true/false
     */
    private boolean hasCameraFlash() {
        PackageManager packageManager = getHostActivity().getPackageManager();
        // Only the device feature flag is checked; the actual camera in use is not queried.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Метод обновления состояния кнопки включения и выключения вспышки
     * @param isTorchOff - true, если вспышка выключена и кнопка должна её включать
     */
    private void updateFlashButton(boolean isTorchOff) {
        // Получаем текущее оформление
        Appearance appearance = _MyDssCore.getAppearance();
        // Назначаем на кнопку необходимое поведение и стили
        if (flashButton != null) {
            // Each call replaces the click listener, so the button alternates: a tap turns the
            // torch on or off and then calls this method with the opposite flag.
            if (!isTorchOff) {
                // Если вспышка включена
                flashButton.setOnClickListener(view -> {
                    // Выключаем режим вспышки
                    barcodeView.setTorchOff();
                    // Вспышка выключена, обновляем состояние кнопки
                    updateFlashButton(true);
                });
                // The built-in drawable is used when there is no appearance or the layout mapper
                // reports a changed layout; otherwise the appearance theme supplies the image.
                if (appearance == null || layoutMapper.isChanged()) {
                    flashButton.setImageResource(R.drawable.dsssdk_icon_disable_flash);
                } else {
                    appearance.applyTheme(flashButton, appearance.images.disableFlash);
                }
            } else {
                // Если вспышка выключена
                flashButton.setOnClickListener(view -> {
                    // Включаем режим вспышки
                    barcodeView.setTorchOn();
                    // Вспышка включена, обновляем состояние кнопки
                    updateFlashButton(false);
                });
                if (appearance == null || layoutMapper.isChanged()) {
                    flashButton.setImageResource(R.drawable.dsssdk_icon_enable_flash);
                } else {
                    appearance.applyTheme(flashButton, appearance.images.enableFlash);
                }
            }
        }
    }
}
