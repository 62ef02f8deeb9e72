package ru.zaltevio.mydss.sdk.v2;

/** A screen that hosts the QR scanner and can pick a QR image from the gallery for it. */
interface ScannerHostActivity {
    /**
     * Lets the user choose a QR image from the gallery instead of scanning one.
     */
    void pickQrFromGallery();
}
