package ru.zaltevio.mydss.sdk.v2;

/**
 * Base of the screens' coordinator (SessionCoordinator): the operations and the ways of
 * registration that its callers name.
 */
abstract class __ui_BaseCoordinator extends CallbackInvoker {

    enum Action {
        SubmitPassword, ChangeProtectionMethod, SignCertificateRequest, InstallCertificate,
        AcceptAccountChanges, Revoke, RestoreFromBackup
    }

    enum RegistrationWay {
        Online, AnotherDevice, KInit
    }
}
