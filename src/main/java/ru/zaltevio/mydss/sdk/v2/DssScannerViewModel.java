/*
 * Adds camera discovery and QR recognition to the user-aware view model. After the parent
 * initialization succeeds, the front and back camera ids are looked up once. An image picked from
 * a content URI is decoded with ZXing on a new background thread, first for QR codes only and
 * then, if nothing is found, for every barcode format with a harder search. Progress and errors go
 * out as text through resultMessage and as states -23 and -24 through postState. Recognized text
 * is passed back to the main thread and handed to analyzeQR. That method parses it with
 * MyDss.analyzeQR and either closes with an error or calls the subclass's checkRecognizedQR.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

abstract class DssScannerViewModel extends __ui_viewmodels_DSSViewModelWithUser {
    /**
     * Set by detectCameras. It stays null if the device reports no camera with that facing or if
     * detection fails.
     */
    private String frontCameraId;
    private String backCameraId;
    /**
     * Created lazily and carries user-facing status text; it may receive null when getString has
     * no Context.
     */
    private MutableLiveData resultMessage;

    /**
     * Uses the Camera2 LENS_FACING value, where 0 means front and 1 means back; external cameras
     * (2) are skipped. If several cameras share a facing, the last id in the list wins. Any
     * failure stops the loop and is only logged, keeping the ids found so far. This includes a
     * null LENS_FACING that fails the Integer unboxing.
     */
    private void detectCameras() {
        try {
            CameraManager cameraManager = (CameraManager) this.getContext().getSystemService(CameraManager.class);
            String[] cameraIds = cameraManager.getCameraIdList();
            int count = cameraIds.length;

            for(int i = 0; i < count; ++i) {
                String cameraID = cameraIds[i];
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraID);
                switch((Integer)characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    case 0:
                        this.frontCameraId = cameraID;
                        break;
                    case 1:
                        this.backCameraId = cameraID;
                }
            }
        } catch (CameraAccessException e) {
            DssLog.error("DSSViewModelWithScanner", "Failed to check available cameras", e);
        } catch (Exception e) {
            DssLog.error("DSSViewModelWithScanner", "Unexpected exception when detecting available cameras", e);
        }

    }

    /**
     * Returns at once, and all decoding runs on a new thread, so results arrive only through
     * postValue and postState. A null URI posts an error without any state change.
     */
    public void analyzeImage(ContentResolver resolver, Uri contentURI) {
        if (contentURI == null) {
            this.getResultMessage().postValue(this.getString(R.string.dsssdk_error_cannot_access_image));
        } else {
            (new Thread(() -> {
                try {
                    // Posted before the bitmap is opened, so observers can react while the image
                    // loads.
                    this.postState(-23);
                    // decodeStream returns null for data that is not an image. An unreadable URI
                    // instead throws and lands in the outer catch.
                    Bitmap bitmap = BitmapFactory.decodeStream(resolver.openInputStream(contentURI));
                    if (bitmap == null) {
                        this.getResultMessage().postValue(this.getString(R.string.dsssdk_error_file_is_not_image));

                        try {
                            // Keeps the error visible for 1.3 seconds before switching back to the
                            // camera prompt and state -24.
                            Thread.sleep(1300L);
                            this.getResultMessage().postValue(this.getString(R.string.dsssdk_message_focus_camera));
                            this.postState(-24);
                        } catch (InterruptedException ignored) {
                        }

                    } else {
                        this.getResultMessage().postValue(this.getString(R.string.dsssdk_message_analysing_image));
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();
                        // Holds width times height ints; a 4000x3000 image needs 12,000,000
                        // entries, 48 MB.
                        int[] bitmapPixels = new int[bitmapWidth * bitmapHeight];
                        bitmap.getPixels(bitmapPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                        // The pixels are already copied into the array, so the bitmap can be
                        // released before the slower decoding.
                        bitmap.recycle();
                        String decodedText = null;

                        try {
                            DssLog.info("DSSViewModelWithScanner", "Image bitmap is ready, setting up QR recognizer");
                            // The first pass restricts the reader to QR codes with default
                            // settings, which is the cheaper search.
                            RGBLuminanceSource source = new RGBLuminanceSource(bitmapWidth, bitmapHeight, bitmapPixels);
                            Map<DecodeHintType, Object> hints = new HashMap();
                            List<BarcodeFormat> formats = new ArrayList<>(1);
                            formats.add(BarcodeFormat.QR_CODE);
                            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
                            MultiFormatReader reader = new MultiFormatReader();
                            reader.setHints(hints);
                            BinaryBitmap binaryImage = new BinaryBitmap(new HybridBinarizer(source));
                            DssLog.info("DSSViewModelWithScanner", "QR recognizer is set up, trying to decode QR-code");
                            decodedText = reader.decodeWithState(binaryImage).getText();
                        } catch (NotFoundException e) {
                            // here we aren't able to find qr as QR_CODE only, try again with all formats
                            try {
                                DssLog.warning("DSSViewModelWithScanner", "Failed to decode QR, retrying", e);
                                // Builds a new source and reader from the same pixel array. The
                                // retry enables TRY_HARDER, treats the image as a pure barcode and
                                // allows every format, so a non-QR barcode found here is also
                                // accepted as text.
                                RGBLuminanceSource source = new RGBLuminanceSource(bitmapWidth, bitmapHeight, bitmapPixels);
                                Map<DecodeHintType, Object> hints = new HashMap<>();
                                hints.put(DecodeHintType.TRY_HARDER, true); // we should must try harder here
                                hints.put(DecodeHintType.PURE_BARCODE, true);   // yes, it's pure barcode image
                                // let's try all possible formats
                                hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
                                MultiFormatReader reader = new MultiFormatReader();
                                reader.setHints(hints);
                                BinaryBitmap binaryImage = new BinaryBitmap(new HybridBinarizer(source));
                                decodedText = reader.decodeWithState(binaryImage).getText();
                            } catch (NotFoundException ex) {
                                // real exception here, there is no qr on a image
                                DssLog.warning("DSSViewModelWithScanner", "Failed to decode QR twice, quitting", ex);
                            }
                        }

                        // decodedText stays null only when both passes threw NotFoundException.
                        if (decodedText != null) {
                            String finalDecodedText = decodedText;
                            (new Handler(Looper.getMainLooper())).post(() -> {
                                this.analyzeQR(finalDecodedText);
                            });
                        } else {
                            this.getResultMessage().postValue(this.getString(R.string.dsssdk_error_qr_not_recognized));
                            try {
                                Thread.sleep(1300L);
                                this.getResultMessage().postValue(this.getString(R.string.dsssdk_message_focus_camera));
                                this.postState(-24);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other failure skips the not-recognized message and the delay and goes
                    // straight back to the camera prompt and state -24.
                    DssLog.error("DSSViewModelWithScanner", "Caught exception while parsing image from gallery", e);
                    this.getResultMessage().postValue(this.getString(R.string.dsssdk_message_focus_camera));
                    this.postState(-24);
                }

            })).start();
        }
    }

    /**
     * On the analyzeImage path this runs on the main thread. Its error branches call setValue
     * through closeWithError, so any other caller also needs the main thread.
     */
    protected void analyzeQR(String qr) {
        DssLog.debug("DSSViewModelWithScanner", "Checking QR " + qr);
        String unescapedQr = qr;
        // When the text starts with a quote, its first and last characters are dropped and every
        // backslash is removed. For example, "ab\"c" with its outer quotes becomes ab"c. Only the
        // leading quote is checked; the last character is dropped whatever it is.
        if (qr.startsWith("\"")) {
            unescapedQr = qr.substring(1, qr.length() - 1).replaceAll("\\\\", "");
        }

        DSSQRCode qrObject = MyDss.analyzeQR(unescapedQr);
        DssLog.info("DSSViewModelWithScanner", "Got QR code type: " + (qrObject == null ? "null" : qrObject.getClass().getSimpleName()));
        if (qrObject == null) {
            // The error carries the raw text as received, not the unescaped form.
            this.closeWithError(new DSSError(33, qr));
        } else if (!qrObject.isCorrect()) {
            this.closeWithError(new DSSError(DSSError.DSS_ERROR_QR_TYPE_INVALID));
        } else {
            this.checkRecognizedQR(qrObject);
        }

    }

    protected abstract void checkRecognizedQR(DSSQRCode code);

    protected String getBackCameraId() {
        return this.backCameraId;
    }

    protected String getFrontCameraId() {
        return this.frontCameraId;
    }

    MutableLiveData<String> getResultMessage() {
        if (this.resultMessage == null) {
            this.resultMessage = new MutableLiveData();
        }

        return this.resultMessage;
    }

    /**
     * Cameras are detected only when the parent initialization succeeds. On failure the ids stay
     * null and false is passed on.
     */
    @Override
    protected boolean initialize(Intent in) {
        if (super.initialize(in)) {
            this.detectCameras();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Follows the same order as interrupt: state -1, cancel the tasks, run the hook, then report.
     * It reports the permission-not-granted error instead of the closed-activity one.
     */
    public void permissionNotGranted() {
        DssLog.info("DSSViewModelWithScanner", "Permission not granted. Work interrupted, clearing state");
        this.setState(-1);
        this.cancelAllTasks();
        this.onWorkInterrupted();
        DSSError error = new DSSError(DSSError.DSS_ERROR_PERMISSION_NOT_GRANTED);
        if (this.isResultDeliveredAsApproveRequest()) {
            SessionCoordinator.getInstance().notifyApproveRequestError((new DSSOperationsManager.ApproveRequest.Builder()).build(error));
        } else {
            SessionCoordinator.getInstance().finishWithError(error);
        }

    }
}
