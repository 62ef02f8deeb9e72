package ru.zaltevio.mydss.sdk.v2;

/**
 * Base of the view models that protect a password or a token PIN with a fingerprint (SdkNfcModel
 * and the common and operation view models).
 */
abstract class FingerprintViewModel extends DssScannerViewModel {
}
