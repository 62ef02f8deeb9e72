package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSCertificate;

/**
 * Callbacks to handle the server responding on certificates request
 */
public interface DSSCertificatesNetworkCallback extends DSSNetworkErrorHandler {
    /**
     * The server successfully returned us the requested certificates
     */
    void success(DSSCertificate[] certs);
}
