/*
 * Delivers a File on success; other methods come from DSSDocumentDataReceiver.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

import java.io.File;

public interface DSSGetDocumentBinaryDataCallback extends DSSDocumentDataReceiver {

    void success(File asic);

}
