package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSCertificate;

/**
 * Callbacks to handle the server responding on a certificate request
 */
public interface DSSCertificateNetworkCallback extends DSSNetworkErrorHandler {
    /**
     * The server successfully returned us the requested certificate
     */
    void success(DSSCertificate result);
}
