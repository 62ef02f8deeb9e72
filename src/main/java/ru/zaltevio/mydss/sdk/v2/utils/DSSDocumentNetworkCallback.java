package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSOperation;

/**
 * Callback for document-related operations
 */
public interface DSSDocumentNetworkCallback extends DSSNetworkErrorHandler {
    /**
     * The server successfully returned us the requested document description
     */
    void success(DSSOperation.DSSDocument document);
}
