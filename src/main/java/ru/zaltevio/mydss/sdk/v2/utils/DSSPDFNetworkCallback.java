package ru.zaltevio.mydss.sdk.v2.utils;

import java.io.File;

/**
 * Callback receiving a pdf file.
 */
public interface DSSPDFNetworkCallback extends DSSDocumentDataReceiver {
    /**
     * Receives the PDF file together with an int progress value.
     */
    void success(File pdF, int progress);
}
