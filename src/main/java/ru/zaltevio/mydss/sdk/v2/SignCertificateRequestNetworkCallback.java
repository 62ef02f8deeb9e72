package ru.zaltevio.mydss.sdk.v2;

import ru.zaltevio.mydss.sdk.v2.utils.DSSCertificateNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignCertificateRequestCallback;

/**
 * Hands the server's answer to a signed certificate request on to the caller, with the user and
 * the keys source the request was signed with.
 */
class SignCertificateRequestNetworkCallback implements DSSCertificateNetworkCallback {

    final DSSSignCertificateRequestCallback callback;

    final DSSUser user;

    final KeysSource keysSource;

    SignCertificateRequestNetworkCallback(DSSSignCertificateRequestCallback callback, DSSUser user, KeysSource keysSource) {
        this.callback = callback;
        this.user = user;
        this.keysSource = keysSource;
    }

    @Override
    public void success(DSSCertificate certificate) {
        CallbackInvoker.finishWithSuccess(callback, user, certificate, keysSource);
    }

    @Override
    public void error(DSSNetworkError error) {
        // Errors reach the caller on the UI thread with the keys source but without the user.
        CallbackInvoker.runOnUiThread(() -> callback.error(error, keysSource));
    }
}
