/*
 * Callback for a certificate request that reports either a service error or a network error, or
 * success with the user and certificate, each with its keys source.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSCertificate;
import ru.zaltevio.mydss.sdk.v2.DSSUser;
import ru.zaltevio.mydss.sdk.v2.KeysSource;

public interface DSSSignCertificateRequestCallback extends DSSAnyCallback {
    void error(DSSError error, KeysSource keysSource);

    void error(DSSNetworkError error, KeysSource keysSource);

    void success(DSSUser user, DSSCertificate certificate, KeysSource keysSource);
}
