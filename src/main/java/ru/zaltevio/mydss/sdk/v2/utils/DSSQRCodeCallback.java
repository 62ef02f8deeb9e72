package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSQRCodeKinit;

/**
 * QRCode callback - QRCode processing result will be delivered here.
 * <p>
 */
public interface DSSQRCodeCallback extends DSSErrorHandler {
    /**
     * Called with the kinit data taken from the processed QR code.
     */
    void success(DSSQRCodeKinit kinit);
}
