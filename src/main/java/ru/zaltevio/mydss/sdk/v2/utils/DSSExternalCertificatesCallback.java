/*
 * Receives a DSSCertificate array on success, or a DSSError on failure.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSCertificate;

public interface DSSExternalCertificatesCallback extends DSSErrorHandler {

    void success(DSSCertificate[] certificates);

}
