/*
 * Drives the account flows started for a chosen action: submitting a password, changing the
 * protection method, signing a certificate request, installing a certificate, accepting account
 * changes, revoking the user and restoring from a backup. initialize reads the action and its
 * options from the launching Intent. resolveNextState and performAction then route by action,
 * either to an intermediate state or straight to a manager call. Key operations wait for a keys
 * PIN: provideKeysPin builds the key source, and completeActionWithPinForKeys runs the key work.
 * The asynchronous callbacks end the session through SessionCoordinator with a user, a certificate
 * or an error.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.Intent;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSKeyInfoCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignCertificateRequestCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

public final class __ui_viewmodels_DSSCommonViewModel extends SdkNfcModel {
    /**
     * Request being signed or installed. It is read from the Intent only for
     * SignCertificateRequest and InstallCertificate, and set to null for other actions.
     */
    private DSSCertificate certificateRequest;
    /**
     * Set from a recognized verification QR code, or cleared by acceptQrVerification when no QR
     * confirmation is needed; passed as is to acceptAccountChanges.
     */
    private DSSQRCodeVerification qrVerification;
    /**
     * Key storage chosen by the Intent for signing, or copied from the stored key pair for
     * installation; new KeyInfo objects in prepareCertificateRequest take it.
     */
    private KeysSourceIdentifier keysSourceId;
    /**
     * When true, changeProtectionMethod fetches the password policy from the server instead of
     * reusing the current one.
     */
    private boolean shouldUpdatePolicy;
    private __ui_BaseCoordinator.Action action;
    /**
     * Forces password entry in applyPasswordPolicy even when the policy is NoPolicy.
     */
    private boolean passwordRequired;
    /**
     * Set by prepareCertificateRequest when a stored key pair is reused, so
     * completeActionWithPinForKeys signs directly instead of creating a pair.
     */
    private boolean keyPairExists;
    /**
     * Key pair the current action works on: found in initialize for installation, or reused or
     * newly built in prepareCertificateRequest.
     */
    private KeyInfo keyInfo;

    /**
     * Runs the key work once keysSource holds the PIN source. For SignCertificateRequest it signs
     * at once if the pair exists, otherwise it creates the pair and signs from the success
     * callback. For InstallCertificate it installs the certificate into the stored container.
     * Other actions do nothing here.
     */
    private void completeActionWithPinForKeys() {
        DssLog.invoked("DSSCommonViewModel", "completeActionWithCorrectPinForKeys() with action "
            + action);
        switch (action) {
        case SignCertificateRequest:
            if (keyPairExists) {
                signCertificateRequest();
            } else {
                DSSKeysManagerNonQual.createKeyPair(user, keyInfo, keysSource,
                    new DSSKeyInfoCallback() {

                    @Override
                    public void success(DSSUser ignored,
                            KeyInfo keyInfo_) {
                        DssLog.info("DSSCommonViewModel", "Key pair created successfully, "
                            + "signing a request");
                        signCertificateRequest();
                    }


                    @Override
                    public void error(DSSError error) {

                        // Error type 51 is logged as a missing PUK. If the key source supports PUK
                        // setup and has none yet, a generated PUK is set and the whole step is
                        // retried. When a PUK is already present or the source lacks that support,
                        // the code falls through to failWithError.
                        if (error.getType() == 51) {
                            DssLog.info("DSSCommonViewModel", "PUK-code not set");
                            KeysSource keysSource = __ui_viewmodels_DSSCommonViewModel.this.keysSource;
                            if (keysSource instanceof KeysSourcePukInitializable) {
                                if (((RutokenKeysSource) keysSource).getPuk() == null) {
                                    String puk = generatePuk();
                                    DssLog.info("DSSCommonViewModel", "Setting PUK-code...");
                                    ((RutokenKeysSource) __ui_viewmodels_DSSCommonViewModel.this.keysSource).setPuk(puk);
                                    // The retry re-enters the switch, so key pair creation runs
                                    // again with the new PUK; the return keeps failWithError from
                                    // also ending the session.
                                    completeActionWithPinForKeys();
                                    return;
                                } else {
                                    DssLog.error("DSSCommonViewModel", "PUK-code already set");
                                }
                            } else {
                                DssLog.error("DSSCommonViewModel",
                                    "Key source not implement "
                                        + "KeysSourcePukInitializable");
                            }
                        } else {
                            DssLog.info("DSSCommonViewModel", "createKeyPair error: " + error +
                                " with native code: " + error.getNativeErrorCode());
                        }
                        failWithError(error, keysSource);
                    }
                });
            }
            break;
        case InstallCertificate:
            BaseDSSCertificatesManagerNonQual.installCertificate(user,
                certificateRequest, keyInfo, keysSource,
                new DSSUserCallback() {

                @Override
                public void success(DSSUser storedUser) {
                    DssLog.info("DSSCommonViewModel", "Successfully install \u0441ertificate");
                    setState(-1);
                    SessionCoordinator.getInstance().finishWithUser(storedUser);
                }


                @Override
                public void error(DSSError error) {
                    closeWithError(error);
                }


                @Override
                public void error(DSSNetworkError error) {
                    closeWithError(error);
                }
            });
            break;
        default:
            break;
        }
    }


    /**
     * <p> Generates a random PUK-code of 8 digits. </p>
     * @return PUK-code
     */
    private String generatePuk() {

        DssLog.info("DSSCommonViewModel", "Generate PUK-code");
        final char[] availableCharacters = "0123456789".toCharArray();

        // SecureRandom is used so the PUK cannot be predicted from a seed, as a plain Random could
        // be.
        Random random = new SecureRandom();
        StringBuilder stringBuilder = new StringBuilder();

        // Each of the 8 positions is drawn on its own with nextInt(10), so every code from
        // 00000000 to 99999999 is equally likely, leading zeros included.
        for(int iter = 0; iter < 8; iter++) {
            int p = random.nextInt(availableCharacters.length);
            char s = availableCharacters[p];
            stringBuilder.append(s);
        }
        return stringBuilder.toString();
    }


    /**
     * Fingerprint is offered only while signing a certificate request.
     */
    @Override
    boolean isFingerprintAvailable() {
        return action == __ui_BaseCoordinator.Action.SignCertificateRequest;
    }


    /**
     * Revokes the user on the server. The user is reset whether revocation succeeds or fails, and
     * only the success path finishes the session with that reset user.
     */
    private void revokeUser() {
        setState(-2);
        DSSUsersManagerNonQual.revoke(user, new DSSNetworkCallback() {

            @Override
            public void success() {
                user.reset();
                setState(-1);
                SessionCoordinator.getInstance().finishWithUser(user);
            }


            @Override
            public void onTaskCreated(AsyncTask task) {
                addTask(task);
            }


            @Override
            public void error(DSSNetworkError error) {
                user.reset();
                closeWithError(error);
            }
        });
    }


    /**
     * Continues an action once the user is ready to sign, matching the ready branches of
     * resolveNextState. InstallCertificate, RestoreFromBackup and other actions are not handled
     * here and do nothing.
     */
    void performAction() {
        switch (action) {
        case SubmitPassword:
            setState(-1);
            SessionCoordinator.getInstance().finishWithUser(user);
            break;
        case ChangeProtectionMethod:
            changeProtectionMethod();
            break;
        case SignCertificateRequest:
            prepareCertificateRequest();
            break;
        case AcceptAccountChanges:
            acceptAccountChanges();
            break;
        case Revoke:
            revokeUser();
            break;
        default:
            break;
        }
    }


    /**
     * Chooses the first step for the action. SignCertificateRequest, ChangeProtectionMethod and
     * Revoke run at once only when the user is ready to sign; otherwise they go to state -11
     * first, as SubmitPassword always does. InstallCertificate asks for the existing keys PIN
     * directly.
     */
    @Override
    protected void resolveNextState() {
        switch (action) {
        case SubmitPassword:
            setState(-11);
            break;
        case InstallCertificate:
            requestPinForKeys(CredentialsType.REQUIRED_PIN_FOR_KEYS);
            break;
        case SignCertificateRequest:
            if (user.isReadyToSign()) {
                prepareCertificateRequest();
            } else {
                setState(-11);
            }
            break;
        case ChangeProtectionMethod:
            if (user.isReadyToSign()) {
                changeProtectionMethod();
            } else {
                setState(-11);
            }
            break;
        case AcceptAccountChanges:
            setState(2);
            break;
        case Revoke:
            if (user.isReadyToSign()) {
                revokeUser();
            } else {
                setState(-11);
            }
            break;
        case RestoreFromBackup:
            setState(4);
            break;
        default:
            break;
        }
    }


    /**
     * Only a verification QR code is accepted. It is kept for acceptAccountChanges, and any other
     * QR type closes the flow with an error.
     */
    @Override
    protected void checkRecognizedQR(DSSQRCode qrCode) {
        if (qrCode instanceof DSSQRCodeVerification) {
            qrVerification = (DSSQRCodeVerification) qrCode;
            acceptAccountChanges();
        } else {
            closeWithError(new DSSError(DSSError.DSS_ERROR_QR_TYPE_INVALID));
        }
    }


    /**
     * Reads the action and its inputs from the Intent. It returns false to stop the flow when the
     * base initialization or the key lookup fails.
     */
    @Override
    protected boolean initialize(Intent intent) {
        if (!super.initialize(intent)) {
            return false;
        }

        // Enum.valueOf needs the extra to hold the exact name of an Action constant: an unknown
        // name throws IllegalArgumentException and a missing extra throws NullPointerException.
        action = __ui_BaseCoordinator.Action.valueOf(
            intent.getStringExtra("dsssdk_extra_desired_action")
        );
        passwordRequired = intent.getBooleanExtra(
            "dsssdk_extra_is_password_required",
            false
        );
        shouldUpdatePolicy = intent.getBooleanExtra(
            "dsssdk_extra_should_update_policy",
            false
        );

        if (action == __ui_BaseCoordinator.Action.SignCertificateRequest) {
            certificateRequest =
                (DSSCertificate) intent.getSerializableExtra(
                    "dsssdk_extra_certificate_request"
                );
            keysSourceId = (KeysSourceIdentifier) intent.getParcelableExtra(
                "dsssdk_extra_keys_source_identifier"
            );
        } else if (action == __ui_BaseCoordinator.Action.InstallCertificate) {
            certificateRequest =
                (DSSCertificate) intent.getSerializableExtra(
                    "dsssdk_extra_certificate_request"
                );
            // Picks the first stored key pair of this user whose requestId equals the request id,
            // skipping pairs without a requestId. With no match the installation cannot go on, and
            // initialize returns false.
            KeyInfo found = null;
            final List<KeyInfo> keyInfos =
                _StorageManager.getInstance().findKeyPairs(user.dssUserId);
            for (KeyInfo i : keyInfos) {
                if (i.requestId == null) {
                    continue;
                }
                if (i.requestId.equals(certificateRequest.dssCertificateRequestId)) {
                    found = i;
                    break;
                }
            }
            if (found == null) {
                DssLog.error("DSSCommonViewModel",
                    "No key container found to perform the operation");
                return false;
            }
            keyInfo = found;
            keysSourceId = keyInfo.keysSourceIdentifier;
            // PIN protection is resolved for the found container before the flow asks for its PIN.
            resolvePinProtection(keyInfo);
            return true;
        } else {
            // Actions that work without a certificate request keep none.
            certificateRequest = null;
        }
        return true;
    }


    /**
     * Fingerprint can stand in for the keys PIN only when it is enabled and a protection item is
     * stored under the serial number of the key container. Without a key pair the answer is false.
     */
    @Override
    protected boolean isFingerprintForPin() {
        DssLog.invoked("DSSCommonViewModel", "isFingerprintForPin()");
        _StorageManager sm = _StorageManager.getInstance();
        if (keyInfo != null) {
            return CryptoHelper2.getInstance().isFingerprintEnabled() &&
                sm.findProtectionItem(getSerialNumber(keyInfo.containerName)) != null;
        } else {
            DssLog.warning("DSSCommonViewModel", "Key pair does not exist");
            return false;
        }
    }


    /**
     * Wraps the entered PIN in a key source that matches where the keys live. For an NFC token the
     * key work is not started here: the state goes to -30 when there is no PIN protection yet and
     * fingerprint is enabled, else to -26. The work then runs from actionAfterDetectedTag. For
     * local keys the work starts at once. Other key sources are left untouched.
     */
    @Override
    void provideKeysPin(String pin) {
        if (keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.RUTOKEN_NFC)) {
            keysSource = new RutokenKeysSource(pin);
            if (pinProtection == null &&
                    CryptoHelper2.getInstance().isFingerprintEnabled()) {
                setState(-30);
            } else {
                setState(-26);
            }
        } else if (keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.LOCAL)) {
            keysSource = new PinKeysSource(pin);
            setState(-2);
            completeActionWithPinForKeys();
        }
    }


    /**
     * <p>Accepts account changes, confirmed with the scanned QR-code
     * if there is one.</p>
     */
    void acceptAccountChanges() {
        // checkKey must pass before the server call; otherwise the method returns without changing
        // state.
        if (!checkKey()) {
            return;
        }
        setState(-2);
        // qrVerification may be null when the account changes need no QR confirmation.
        DSSUsersManagerNonQual.acceptAccountChanges(user, qrVerification,
            new DSSUserCallback() {

            @Override
            public void success(DSSUser storedUser) {
                setState(-1);
                SessionCoordinator.getInstance().finishWithUser(storedUser);
            }


            @Override
            public void error(DSSNetworkError error) {
                closeWithError(error);
            }


            @Override
            public void onTaskCreated(AsyncTask task) {
                addTask(task);
            }


            @Override
            public void error(DSSError error) {
                closeWithError(error);
            }
        });
    }


    /**
     * <p>Checks if account changes require QR-code confirmation
     * and leads to the corresponding state.</p>
     */
    void acceptQrVerification() {
        // When QR confirmation is required, the flow goes to state -21 and resumes in
        // checkRecognizedQR. Otherwise any earlier QR is cleared and the changes are accepted
        // without one.
        if (user.qRVerificationRequired()) {
            setState(-21);
        } else {
            qrVerification = null;
            acceptAccountChanges();
        }
    }


    /**
     * <p>Continues the pending action once the tag is detected.</p>
     */
    protected void actionAfterDetectedTag() {
        completeActionWithPinForKeys();
    }


    /**
     * Both overloads end the session with the error and the key source in use: this one for
     * network errors, the next for local ones.
     */
    private void failWithError(DSSNetworkError error, KeysSource keysSource) {
        setState(-1);
        SessionCoordinator.getInstance().finishWithError(error, keysSource);
    }


    private void failWithError(DSSError error, KeysSource keysSource) {
        setState(-1);
        SessionCoordinator.getInstance().finishWithError(error, keysSource);
    }


    /**
     * In state -25, access is decided by the PIN protection of the current key pair rather than by
     * the base class check.
     */
    @Override
    protected boolean canAccessKeyForPasswordDecryption() {
        DssLog.info("DSSCommonViewModel", "canAccessKeyForPasswordDecryption() getStateValue = " + getStateValue());
        if (getStateValue() == -25) {
            return resolvePinProtection(keyInfo);
        }
        return super.canAccessKeyForPasswordDecryption();
    }


    /**
     * Runs after the base save, then decrypts the password encrypted earlier in the flow. A failed
     * decryption closes with a hardware decryption error before any store or password change.
     */
    @Override
    protected void saveUser() {
        super.saveUser();
        String password = getDecryptedPasswordAsString();
        if (password == null) {
            DssLog.error("DSSCommonViewModel", "Failed to decrypt previously encrypted password");
            closeWithError(new DSSError(DSSError.DSS_ERROR_HARDWARE_DECRYPTION));
            return;
        }

        switch (action) {
        case RestoreFromBackup:
            // Stores the restored user under its key name. The pending protection item is saved
            // only after the store succeeds, so a failed store leaves the stored protection data
            // as it was.
            DSSUsersManagerNonQual.store(user, user.keyName, password,
                new DSSUserCallback() {

                @Override
                public void success(DSSUser storedUser) {
                    user = storedUser;
                    if (protectionItem != null) {
                        DssLog.info("DSSCommonViewModel", "Saved protection data: "
                            + _StorageManager.getInstance().replaceProtectionItem(protectionItem));
                    }
                    setState(-1);
                    SessionCoordinator.getInstance().finishWithUser(user);
                }


                @Override
                public void onTaskCreated(AsyncTask task) {
                    addTask(task);
                }


                @Override
                public void error(DSSError error) {
                    closeWithError(error);
                }


                @Override
                public void error(DSSNetworkError error) {
                    closeWithError(error);
                }
            });
            break;
        case ChangeProtectionMethod:
            // changePassword returns synchronously, and an error of type 0 is handled as success.
            DSSError error = DSSUsersManagerNonQual.changePassword(user, password);
            if (error.getType() == 0) {
                _StorageManager sm = _StorageManager.getInstance();
                // The old protection item under the user's key name is removed, and replaced by
                // the new one if there is one. Then every NFC token and local key container of the
                // user loses its protection item, so fingerprint access to those keys must be set
                // up again.
                sm.removeProtectionItem(user.keyName);
                if (protectionItem != null) {
                    sm.replaceProtectionItem(protectionItem);
                }

                List<KeyInfo> keyInfos = sm.findKeyPairs(user.dssUserId);
                for (KeyInfo keyInfo: keyInfos) {
                    if (keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.RUTOKEN_NFC) ||
                            keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.LOCAL)) {
                        sm.removeProtectionItem(keyInfo.containerName);
                    }
                }

                user.reset();
                setState(-1);
                SessionCoordinator.getInstance().finishWithUser(user);
            } else {
                closeWithError(error);
            }
            break;
        default:
            break;
        }
    }


    /**
     * Both branches end in applyPasswordPolicy. With shouldUpdatePolicy the policy comes from the
     * server's key protection flags; otherwise the current policy is reused.
     */
    private void changeProtectionMethod() {
        if (shouldUpdatePolicy) {
            setState(-2);
            DSSPolicyManager.getDSSParams(user, new DSSPolicyNetworkCallback() {

                @Override
                public void error(DSSNetworkError error) {
                    closeWithError(error);
                }


                @Override
                public void success(DSSParams dssParams) {
                    setState(-3);
                    applyPasswordPolicy(_Password.policyOf(
                        dssParams.getKeyProtectionFlags().passwordPolicy));
                }
            });
        } else {
            applyPasswordPolicy(getPasswordPolicy());
        }
    }


    /**
     * Looks for a stored key pair made for this request that has no certificate yet. NFC token
     * pairs found this way are deleted and skipped, so a new pair is made on the token; the first
     * other match is reused. Example: a LOCAL pair with this request id and a null certificateId
     * is reused and keyPairExists becomes true. A PIN is then requested, and
     * completeActionWithPinForKeys signs without creating a pair.
     */
    private void prepareCertificateRequest() {
        // Reset before the search so keyInfo and keyPairExists reflect only this lookup.
        keyInfo = null;
        keyPairExists = false;
        for (KeyInfo info : _StorageManager.getInstance().findKeyPairs(user.dssUserId)) {
            if (info.requestId == null) {
                continue;
            }
            if (!info.requestId.equals(certificateRequest.dssCertificateRequestId)) {
                continue;
            }
            if (info.certificateId != null) {
                continue;
            }
            if (info.keysSourceIdentifier.equals(KeysSourceIdentifier.RUTOKEN_NFC)) {
                _StorageManager.getInstance().deleteKeyPair(info);
            } else {
                keyInfo = info;
                break;
            }
        }
        if (keyInfo != null){
            DssLog.info("DSSCommonViewModel", "Key pair already exists");
            keyPairExists = true;
            // Keys of the localGeneric source need no PIN, so signing starts right away.
            if (keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric)) {
                keysSource = new KeysSourceLocalGeneric();
                setState(-2);
                signCertificateRequest();
            } else {
                requestPinForKeys(CredentialsType.NEW_PIN_FOR_KEYS);
            }
        } else {
            // No reusable pair exists, so a new KeyInfo for this user takes its key source from
            // the Intent.
            keyInfo = new KeyInfo(user.dssUserId);
            if (keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.RUTOKEN_NFC)) {
                keyInfo.exportable = false;
            }
            keyInfo.keysSourceIdentifier = keysSourceId;
            DssLog.info("DSSCommonViewModel", "Generated keyInfo:" + keyInfo);

            // localGeneric keys are created and signed without a PIN. Any other source first asks
            // for a new keys PIN, and completeActionWithPinForKeys creates the pair after it.
            if (keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric)) {
                keysSource = new KeysSourceLocalGeneric();
                setState(-2);
                DSSKeysManagerNonQual.createKeyPair(user, keyInfo, keysSource,
                    new DSSKeyInfoCallback() {

                    @Override
                    public void success(DSSUser ignored,
                            KeyInfo keyInfo_) {
                        DssLog.info("DSSCommonViewModel", "Key pair created successfully, "
                                + "signing a request");
                        signCertificateRequest();
                    }


                    @Override
                    public void error(DSSError error) {
                        failWithError(error, keysSource);
                    }
                });
            } else {
                requestPinForKeys(CredentialsType.NEW_PIN_FOR_KEYS);
            }
        }
    }


    /**
     * Signs the request with the current key pair and key source, then ends the session with the
     * resulting certificate or the error.
     */
    private void signCertificateRequest() {
        BaseDSSCertificatesManagerNonQual.signCertificateRequest(user,
            certificateRequest, keyInfo, keysSource,
            new DSSSignCertificateRequestCallback() {

            @Override
            public void success(DSSUser user, DSSCertificate certificate,
                    KeysSource keysSource) {
                DssLog.info("DSSCommonViewModel", "Successfully signed a request");
                // Pending PIN protection is stored under the key container's serial number only
                // after signing succeeds. Without a serial it is logged and not saved, and the
                // session still finishes.
                if (pinProtection != null) {
                    String serial = getSerialNumber(keyInfo.containerName);
                    if (serial != null) {
                        pinProtection.setName(serial);
                        _StorageManager.getInstance().replaceProtectionItem(pinProtection);
                    } else {
                        DssLog.warning("DSSCommonViewModel", "Failed to get serial number for "
                            + keyInfo.containerName);
                    }
                }
                setState(-1);
                SessionCoordinator.getInstance().finishWithCertificate(user, certificate, keysSource);
            }


            @Override
            public void error(DSSError error, KeysSource keysSource) {
                // A failed signing deletes the NFC token's key pair record before the error is
                // reported; other key pairs are kept.
                if (keyInfo.keysSourceIdentifier
                        .equals(KeysSourceIdentifier.RUTOKEN_NFC)) {
                    _StorageManager.getInstance().deleteKeyPair(keyInfo);
                }
                failWithError(error, keysSource);
            }


            @Override
            public void error(DSSNetworkError error, KeysSource keysSource) {
                if (keyInfo.keysSourceIdentifier
                        .equals(KeysSourceIdentifier.RUTOKEN_NFC)) {
                    _StorageManager.getInstance().deleteKeyPair(keyInfo);
                }
                failWithError(error, keysSource);
            }
        });
    }


    /**
     * Records the policy on the user when it differs from the current one, then either goes to
     * password entry or saves the user right away.
     */
    private void applyPasswordPolicy(_Password.PasswordPolicy policy) {
        if (getPasswordPolicy() != policy) {
            DssLog.info("DSSCommonViewModel", "Change password policy to " + policy);
            resetPasswordPolicy();
            // The policy is kept as its enum ordinal, turned into bytes and Base64 encoded, so
            // reordering the PasswordPolicy constants would change what stored values mean.
            user.passwordPolicy = Base64Utils.encode(
                ByteUtils.intToBytes(policy.ordinal()));
        }
        // A password is needed when the Intent demands one or the policy is not NoPolicy; the weak
        // password dictionary is loaded before state 1.
        if (passwordRequired || policy != _Password.PasswordPolicy.NoPolicy) {
            tryExtractWeakPasswordDictionary();
            setState(1);
        } else {
            // With no password needed, a fixed value is encrypted in its place so saveUser can
            // still decrypt a password. Encryption failure closes with a hardware encryption
            // error.
            if (!setEncryptedPassword("KrB+DDJh,.),7R5V")) {
                closeWithError(new DSSError(DSSError.DSS_ERROR_HARDWARE_ENCRYPTION));
                return;
            }
            // Cleared so saveUser stores no protection item on this path.
            protectionItem = null;
            saveUser();
        }
    }
}
