package ru.zaltevio.mydss.sdk.v2;

/**
 * Common interface of the QR-codes of the cloud signature service.
 */
public interface DSSQRCode {
    /**
     * To find out if the QR-code is correct
     *
     * @return True if the QR-code was parsed correctly, otherwise false
     */
    boolean isCorrect();
}
