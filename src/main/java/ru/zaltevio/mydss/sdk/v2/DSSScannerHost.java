/*
 * Shows the QR scanner when the view model reports state -21, asking for the camera first if it is
 * not yet allowed, and feeds a QR image picked from the gallery to the view model. A permission
 * answer either shows the scanner or calls permissionNotGranted. A picked image's URI goes to
 * analyzeImage together with the content resolver. Both paths cast viewModel to
 * DssScannerViewModel, so a subclass needs such a view model.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Base of the screens that scan a QR code (state -21): shows the scanner once the camera may be
 * used, and hands a QR image picked from the gallery to the view model.
 */
abstract class DSSScannerHost extends DssCredentialsActivity implements ScannerHostActivity {
    /**
     * Request code of the gallery pick; onActivityResult acts only on results that carry it.
     */
    private static final int PICK_QR_IMAGE = 101;

    @Override
    protected void onViewModelStateReceived(int state) {
        super.onViewModelStateReceived(state);
        if (state == -21) {
            if (isPermissionGranted(Manifest.permission.CAMERA)) {
                showFragment(new __ui_fragments_DSSScannerFragment());
            } else {
                requestPermission(Manifest.permission.CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 100) return;
        // An empty result array counts as a refusal, and only the first entry is read, since one
        // permission is asked for.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showFragment(new __ui_fragments_DSSScannerFragment());
        } else {
            ((DssScannerViewModel) viewModel).permissionNotGranted();
        }
    }

    @Override
    public void pickQrFromGallery() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_QR_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data leaves the view model untouched.
        if (requestCode == PICK_QR_IMAGE && resultCode == RESULT_OK && data != null) {
            ((DssScannerViewModel) viewModel).analyzeImage(getContentResolver(), data.getData());
        }
    }
}
