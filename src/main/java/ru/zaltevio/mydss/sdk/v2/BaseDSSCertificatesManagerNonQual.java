package ru.zaltevio.mydss.sdk.v2;

import android.app.Activity;

import java.util.List;
import java.util.Map;

import ru.zaltevio.mydss.sdk.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.mydss.sdk.v2.utils.DSSCertificateNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDeletePfxCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSExportPfxCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSImportPfxCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPfxNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignCertificateRequestCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

/**
 * Static entry points for certificate operations whose keys live on the device or in the DSS
 * archive. Every outcome goes to the caller through the inherited finishWith helpers; signing
 * failures use failSigningWithError so the keys source travels back with the error.
 */
public class BaseDSSCertificatesManagerNonQual extends CallbackInvoker {

    /**
     * Requests certificate creation on the DSS for the given user.
     *
     * @param user
     * The user for whom the operation will be performed
     *
     * @param dssCAId
     * The ID of the CA within which the certificate is requested
     *
     * @param containerName
     * Unique container name
     *
     * @param subjectDN
     * The key-value pairs for your certificate request
     *
     * @param keysExportable
     * Whether the key pair is allowed to be exported
     *
     * @param userCallback
     * The callback describing the result
     */
    public static void createCertificate(
            DSSUser user,
            int dssCAId,
            String containerName,
            Map<String, String> subjectDN,
            boolean keysExportable,
            DSSCertificateNetworkCallback userCallback
    ) {
        DssLog.invoked("DSSCertificatesManagerNonQual", "createCertificate() for " + user);
        // No local checks happen here; validation of the CA id, container name and subject is left
        // to the network manager, which reports through the same callback.
        DSSNetworkManager.getInstance().createCertificate(
                user,
                dssCAId,
                containerName,
                subjectDN,
                keysExportable,
                userCallback
        );
    }

    /**
     * Asks the DSS to delete the exported keys from the storage.
     *
     * @see #importPfx(DSSUser, DSSCertificate, String, String, DSSImportPfxCallback)
     *
     * @param user The user for whom the operation will be performed
     * @param certificate Certificate whose exported keys are to be deleted
     * @param userCallback The callback describing the result
     */
    public static void deletePfx(DSSUser user, DSSCertificate certificate, DSSDeletePfxCallback userCallback) {
        DssLog.invoked("DSSCertificatesManagerNonQual", "deletePfx() for " + user + "; certificate id = " + certificate.dssCertificateId);
        // The user must be able to sign before any certificate state is looked at; otherwise the
        // call ends with error 13 and nothing else runs.
        if(!user.isReadyToSign()) {
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_USER_NOT_READY_TO_SIGN));
            return;
        }
        // Requests, and certificates with nothing archived, are refused with error 34. Only a
        // certificate whose keys were exported can have its archive deleted.
        if(certificate.type != DSSCertificate.Type.Crt) {
            DssLog.error("DSSCertificatesManagerNonQual", "The passed object is a request: " + certificate);
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
        }
        else if(!certificate.isArchived) {
            DssLog.error("DSSCertificatesManagerNonQual", "The signature keys have not been exported and thus cannot be deleted");
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
        }
        else {
            DSSNetworkManager.getInstance().deleteArchivedPfx(user, certificate.dssCertificateId, userCallback);
        }
    }

    /**
     * Exports the keys of an installed certificate and sends the archive to the DSS.
     * Certificates that have already been exported cannot be exported again.
     *
     * @param user The user for whom the operation will be performed
     * @param certificate Certificate to be exported
     * @param containerPin Pin of the keys container; if null, the generated pin is used
     * @param pfxPassword Password for the archive
     * @param userCallback The callback describing the result
     */
    public static void exportPfx(DSSUser user, DSSCertificate certificate, String containerPin, String pfxPassword, DSSExportPfxCallback userCallback) {
        DssLog.invoked("DSSCertificatesManagerNonQual", "exportPfx() for " + user + "; certificate id = " + certificate.dssCertificateId);
        // Export preconditions are checked in a fixed order, and each one failing ends the call:
        // user ready (13), object is a certificate, keys are client-side, not yet archived,
        // installed here (all 34).
        if(!user.isReadyToSign()) {
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_USER_NOT_READY_TO_SIGN));
            return;
        }
        if(certificate.type != DSSCertificate.Type.Crt) {
            DssLog.error("DSSCertificatesManagerNonQual", "The passed object is a request: " + certificate);
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
        }
        else if(!certificate.isClient) {
            DssLog.error("DSSCertificatesManagerNonQual", "The signature keys are not stored on the device and thus cannot be exported");
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
        }
        else if(certificate.isArchived) {
            DssLog.error("DSSCertificatesManagerNonQual", "The signature keys have already been exported and thus cannot be re-exported");
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
        }
        else if( !isCertificateInstalled(user, certificate) ) {
            DssLog.error("DSSCertificatesManagerNonQual", "This certificate has not been installed yet and cannot be exported");
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
        }
        else {
            DssLog.info("DSSCertificatesManagerNonQual", "Searching for keys");
            KeyInfo requiredKeyInfo = null;
            // The key pair is matched by certificate id. Only the first match is used, so
            // duplicate entries for one certificate are not told apart.
            List<KeyInfo> currentKeyInfos = _StorageManager.getInstance().findKeyPairs(user.dssUserId);
            for(KeyInfo keyInfo : currentKeyInfos) {
                if( certificate.dssCertificateId.equals(keyInfo.certificateId) ) {
                    requiredKeyInfo = keyInfo;
                    break;
                }
            }
            if(requiredKeyInfo == null) {
                // Reaching this point means isCertificateInstalled found a key pair with this
                // certificate id, so a miss here is reported as error 35.
                DssLog.error("DSSCertificatesManagerNonQual", "KeyInfo for certificate " + certificate.dssCertificateId + " is not found. Very awkward");
                finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_KEY_PAIR_DOES_NOT_EXIST));
                return;
            }
            // Keys created as non-exportable are refused with error 47 before any native call is
            // made.
            if(!requiredKeyInfo.exportable) {
                DssLog.error("DSSCertificatesManagerNonQual", "Found keys are not exportable");
                finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_KEYS_NOT_EXPORTABLE));
                return;
            }

            DssLog.info("DSSCertificatesManagerNonQual", "Generating nonce");
            // The same 32-byte nonce goes into the native export and then to the server with the
            // archive. It is filled by native code, and a non-zero result aborts with error 37
            // carrying that code.
            byte[] nonce = new byte[32];
            int nonceResult = DSSNativeLibraryWrapper.genNonce(nonce);
            if (nonceResult != 0) {
                DssLog.error("DSSCertificatesManagerNonQual", "Failed to acquire nonce");
                finishWithError(userCallback, new DSSError(37, nonceResult));
                return;
            }
            // A null PIN falls back to the per-user generated PIN. If generation also returns
            // null, the call fails with error 4.
            if(containerPin == null) {
                containerPin = KeyInfo.generatePin(user.dssUserId);
            }
            if (containerPin == null) {
                DssLog.error("DSSCertificatesManagerNonQual", "PIN for container is null");
                finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_PASS_EMPTY));
                return;
            }
            // One-element array used as an out-parameter for the native error code.
            int[] errorCode = new int[1];
            byte[] getPfxResult = DSSNativeLibraryWrapper.exportPFX(
                    requiredKeyInfo.provName,
                    requiredKeyInfo.provType,
                    requiredKeyInfo.containerName,
                    containerPin,
                    nonce,
                    KeyHandles.getHandleValue(user.handleHmac),
                    errorCode
            );
            if(getPfxResult == null) {
                DssLog.error("DSSCertificatesManagerNonQual", "Failed to get PFX with error " + errorCode[0]);
                // Native code 241 is reported as error 47, the same error as a non-exportable key.
                // Any other failure becomes error 37 with the raw code.
                finishWithError(
                        userCallback,
                        (errorCode[0] == 241)
                                ? new DSSError(DSSError.DSS_ERROR_KEYS_NOT_EXPORTABLE)
                                : new DSSError(37, errorCode[0])
                );
                return;
            }

            // The server takes the archive together with the nonce and the archive password.
            // Success or failure comes back through userCallback.
            DSSNetworkManager.getInstance().archiveCertificate(user, certificate.dssCertificateId, getPfxResult, nonce, pfxPassword, userCallback);
        }
    }

    /**
     * Asks the DSS to send you the keys' archive and imports that archive into local storage.
     *
     * @see #deletePfx(DSSUser, DSSCertificate, DSSDeletePfxCallback)
     *
     * @param user The user for whom the operation will be performed
     * @param certificate Certificate, which keys will be imported
     * @param containerPin Pin for the future keys container; if null, the generated pin is used
     * @param pfxPassword Password for the downloaded archive
     * @param userCallback The callback describing the result
     */
    public static void importPfx(DSSUser user, DSSCertificate certificate, String containerPin, String pfxPassword, DSSImportPfxCallback userCallback) {
        DssLog.invoked("DSSCertificatesManagerNonQual", "importPfx() for " + user + "; certificate id = " + certificate.dssCertificateId);
        if(!user.isReadyToSign()) {
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_USER_NOT_READY_TO_SIGN));
            return;
        }
        // Import preconditions mirror export. The keys must be client-side and archived, and must
        // not already be reachable on this device; that last check matches by request id.
        if(certificate.type != DSSCertificate.Type.Crt) {
            DssLog.error("DSSCertificatesManagerNonQual", "The passed object is a request: " + certificate);
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
        }
        else if(!certificate.isClient) {
            DssLog.error("DSSCertificatesManagerNonQual", "The signature keys have never been stored on the device and thus cannot be imported");
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
        }
        else if(!certificate.isArchived) {
            DssLog.error("DSSCertificatesManagerNonQual", "The signature keys have not been exported and thus cannot be imported");
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
        }
        else if(isCertificateAccessibleOnThisDevice(user, certificate)) {
            DssLog.error("DSSCertificatesManagerNonQual", "The signature keys are already available on this device and cannot be imported");
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
        }
        else {
            DssLog.info("DSSCertificatesManagerNonQual", "Generating nonce");
            byte[] nonce = new byte[32];
            int nonceResult = DSSNativeLibraryWrapper.genNonce(nonce);
            if (nonceResult != 0) {
                DssLog.error("DSSCertificatesManagerNonQual", "Failed to acquire nonce");
                finishWithError(userCallback, new DSSError(37, nonceResult));
                return;
            }
            // The PIN is resolved before the network call so that the success handler, which runs
            // later, uses the same value.
            final String pin = containerPin == null ? KeyInfo.generatePin(user.dssUserId) : containerPin;
            if (pin == null) {
                DssLog.error("DSSCertificatesManagerNonQual", "PIN for container is null");
                finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_PASS_EMPTY));
                return;
            }
            DSSNetworkManager.getInstance().exportPfx(user, certificate.dssCertificateId, nonce, pfxPassword, new DSSPfxNetworkCallback() {
                @Override
                public void success(byte[] data) {
                    // A fresh KeyInfo for this user. It takes the certificate's request and
                    // certificate ids so that later lookups by either id find the imported keys.
                    final KeyInfo toSave = new KeyInfo(user.dssUserId);
                    toSave.requestId = certificate.dssCertificateRequestId;
                    toSave.certificateId = certificate.dssCertificateId;
                    int[] provType = new int[1];
                    int[] errorCode = new int[1];
                    // The nonce sent with the download request is passed to the native import
                    // along with the archive bytes. On success the native call returns the full
                    // container name and fills in the provider type.
                    String result = DSSNativeLibraryWrapper.importPFX(toSave.containerName, pin, toSave.exportable, nonce, data, data.length, KeyHandles.getHandleValue(user.handleHmac), provType, errorCode);
                    if(errorCode[0] != 0) {
                        DssLog.error("DSSCertificatesManagerNonQual", "Failed to import PFX with result " + errorCode[0]);
                        finishWithError(userCallback, new DSSError(37, errorCode[0]));
                        return;
                    }
                    DssLog.info("DSSCertificatesManagerNonQual", "Assigned full container name " + result);
                    toSave.provType = provType[0];
                    // Replaces the initial container name with the full name from native code; the
                    // install and the stored record both rely on it.
                    toSave.containerName = result;

                    byte[] certificateBytes = ByteUtils.decodeBase64( certificate.getContent() );
                    // The certificate goes into the newly imported container before anything is
                    // stored. If install fails, no KeyInfo is saved, even though the container has
                    // already been imported.
                    int installedResult = DSSNativeLibraryWrapper.installCertificate(toSave.provName, toSave.provType, toSave.containerName, pin, certificateBytes, certificateBytes.length);
                    DssLog.info("DSSCertificatesManagerNonQual", "Installed certificate with result: " + installedResult);
                    if (installedResult != 0) {
                        finishWithError(userCallback, new DSSError(37, installedResult));
                        return;
                    }
                    // Error 6 means the key material is on the device but the record linking it to
                    // the certificate was not persisted.
                    if(_StorageManager.getInstance().addKeyPair(toSave)) {
                        finishWithSuccess(userCallback);
                    }
                    else {
                        DssLog.error("DSSCertificatesManagerNonQual", "Failed to save key info");
                        finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_STORAGE_OPERATION_FAILED));
                    }
                }

                @Override
                public void error(DSSNetworkError error) {
                    finishWithError(userCallback, error);
                }
            });
        }
    }

    /**
     * Installs the specified certificate into the given keys container.
     * The certificate is installed on a background thread.
     *
     * @param user The user for whom the operation will be performed
     * @param certificate The certificate to install
     * @param keyInfo KeyInfo of the keys corresponding to the certificate
     * @param keysSource The source of the keys corresponding to the certificate
     * @param userCallback The callback describing the result
     */
    public static void installCertificate(
            DSSUser user,
            DSSCertificate certificate,
            KeyInfo keyInfo,
            KeysSource keysSource,
            final DSSUserCallback userCallback) {
        DssLog.invoked("DSSCertificatesManagerNonQual", "installCertificate() for " + user + "; certificate id = " + certificate.dssCertificateId);
        // Only client-side certificates with an id, in the active or out_of_order state, can be
        // installed; anything else gives error 34.
        if(certificate.dssCertificateId == null || !certificate.isClient) {
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
        }
        else if(certificate.state != DSSCertificate.State.active && certificate.state != DSSCertificate.State.out_of_order) {
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
        }
        else {
            // The passed KeyInfo must equal one stored for its own user id. This rejects key
            // records that are not in storage.
            List<KeyInfo> currentKeyInfos = _StorageManager.getInstance().findKeyPairs(keyInfo.userId);
            boolean keysValid = false;
            for(KeyInfo keyInfoToCheck : currentKeyInfos) {
                if(keyInfoToCheck.equals(keyInfo)) {
                    keysValid = true;
                    break;
                }
            }
            if(!keysValid) {
                finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
            }
            else {
                final String pin;
                // PIN source depends on the keys source type: generated for the local generic
                // source, supplied for PIN-accessible sources. Any other type yields no PIN, which
                // fails with error 4, as does an empty PIN.
                if(keysSource instanceof KeysSourceLocalGeneric) {
                    pin = KeyInfo.generatePin(user.dssUserId);
                }
                else if(keysSource instanceof KeysSourcePinAccessible) {
                    pin = ((KeysSourcePinAccessible)keysSource).getPin();
                }
                else {
                    pin = null;
                }

                if(pin == null || pin.isEmpty()) {
                    finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_PASS_EMPTY));
                }
                else {
                    DssLog.info("DSSCertificatesManagerNonQual", "Conditions checked, installing certificate");
                    // The native install runs on a new thread, so the callback fires
                    // asynchronously. The record is updated only when install returns 0.
                    new Thread(() -> {
                        byte[] certificateBytes = ByteUtils.decodeBase64( certificate.getContent() );
                        int installedResult = DSSNativeLibraryWrapper.installCertificate(
                                keyInfo.provName, keyInfo.provType,
                                keyInfo.containerName,
                                pin,
                                certificateBytes, certificateBytes.length);
                        DssLog.info("DSSCertificatesManagerNonQual", "Installed certificate with result: " + installedResult);
                        if (installedResult != 0) {
                            finishWithError(userCallback, new DSSError(37, installedResult));
                        }
                        else {
                            keyInfo.certificateId = certificate.dssCertificateId;
                            // Binds the stored key pair to the certificate and its keys source.
                            // isCertificateInstalled relies on certificateId being set here.
                            keyInfo.keysSourceIdentifier = keysSource.getIdentifier();
                            if(_StorageManager.getInstance().updateKeyPair(keyInfo)) {
                                finishWithSuccess(userCallback, user);
                            }
                            else {
                                finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_STORAGE_OPERATION_FAILED));
                            }
                        }
                    }).start();
                }
            }
        }

    }

    /**
     * @param user The user for whom the check is performed
     * @param certificate The certificate to check
     * @return Whether the keys corresponding to this certificate are available on this device
     */
    public static boolean isCertificateAccessibleOnThisDevice(DSSUser user, DSSCertificate certificate) {
        DssLog.invoked("DSSCertificatesManagerNonQual", "isCertificateAccessibleOnThisDevice() for " + user + "; certificate id = " + certificate.dssCertificateId);
        // Keys of non-client certificates are held by the DSS, so they count as accessible from
        // any device.
        if(!certificate.isClient) {
            return true;
        }
        // Matching is by request id. Without one, local keys cannot be linked to the certificate,
        // so the answer is false.
        if(certificate.dssCertificateRequestId == null) {
            DssLog.warning("DSSCertificatesManagerNonQual", "Request id is null, cannot check certificate presence on the device");
            return false;
        }
        List<KeyInfo> currentKeyInfos = _StorageManager.getInstance().findKeyPairs(user.dssUserId);
        for(KeyInfo keyInfoToCheck : currentKeyInfos) {
            if(keyInfoToCheck.requestId != null && keyInfoToCheck.requestId.equals(certificate.dssCertificateRequestId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the provided certificate has been installed on this device.
     *
     * @param user The user for whom the operation will be performed
     * @param certificate The certificate to check for
     * @return true if this certificate has been installed, false otherwise
     */
    public static boolean isCertificateInstalled(DSSUser user, DSSCertificate certificate) {
        DssLog.invoked("DSSCertificatesManagerNonQual", "isCertificateInstalled() for " + user + "; certificate id = " + certificate.dssCertificateId);
        List<KeyInfo> currentKeyInfos = _StorageManager.getInstance().findKeyPairs(user.dssUserId);
        for(KeyInfo keyInfo : currentKeyInfos) {
            // Installed means a stored key pair carries this certificate id. Key pairs without a
            // certificate id never match.
            if(keyInfo.certificateId != null && keyInfo.certificateId.equals(certificate.dssCertificateId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Signs a previously obtained certificate request with the given keys and sends it to the DSS.
     * The signing is performed on a background thread.
     *
     * @param user The user for whom the operation will be performed
     * @param request The certificate request to convert into a certificate
     * @param keyInfo KeyInfo of the keys according to which the request will be signed
     * @param keysSource The source of the keys corresponding to the certificate
     * @param userCallback The callback describing the result
     */
    public static void signCertificateRequest(
            DSSUser user,
            DSSCertificate request,
            KeyInfo keyInfo,
            KeysSource keysSource,
            final DSSSignCertificateRequestCallback userCallback
    ) {
        DssLog.invoked("DSSCertificatesManagerNonQual", "signCertificateRequest() for " + user + "; request id = " + request.dssCertificateRequestId);
        // Preconditions: user ready (13), KeyInfo present in storage, request is client-side in
        // sign_wait and of type Req, and the KeyInfo is either unbound or bound to this request id
        // (34 otherwise).
        if(!user.isReadyToSign()) {
            failSigningWithError(userCallback, new DSSError(DSSError.DSS_ERROR_USER_NOT_READY_TO_SIGN), keysSource);
        }

        else {
            List<KeyInfo> currentKeyInfos = _StorageManager.getInstance().findKeyPairs(keyInfo.userId);
            boolean keysValid = false;
            for(KeyInfo keyInfoToCheck : currentKeyInfos) {
                if(keyInfoToCheck.equals(keyInfo)) {
                    keysValid = true;
                    break;
                }
            }
            if(!keysValid) {
                failSigningWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS), keysSource);

            }
            else if(!request.isClient || request.state != DSSCertificate.State.sign_wait || request.type != DSSCertificate.Type.Req) {
                failSigningWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS), keysSource);
            }
            else if(keyInfo.requestId != null  && !keyInfo.requestId.equals(request.dssCertificateRequestId)) {
                failSigningWithError(userCallback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS), keysSource);
            }

            else {
                final String pin;
                if(keysSource instanceof KeysSourceLocalGeneric) {
                    pin = KeyInfo.generatePin(user.dssUserId);
                }
                else if(keysSource instanceof KeysSourcePinAccessible) {
                    pin = ((KeysSourcePinAccessible)keysSource).getPin();
                }
                else {
                    pin = null;
                }

                if(pin == null || pin.isEmpty()) {
                    failSigningWithError(userCallback, new DSSError(DSSError.DSS_ERROR_PASS_EMPTY), keysSource);
                }

                else {
                    DssLog.info("DSSCertificatesManagerNonQual", "Conditions checked, signing request");
                    new Thread(() -> {
                        byte[] requestBytes = ByteUtils.decodeBase64(request.content);
                        int[] errorCode = new int[1];
                        byte[] signedRequest = DSSNativeLibraryWrapper.signCertificateRequest(
                                keyInfo.provName, keyInfo.provType,
                                keyInfo.containerName, pin,
                                requestBytes, requestBytes.length,
                                errorCode);
                        if(signedRequest == null) {
                            failSigningWithError(userCallback, new DSSError(37, errorCode[0]), keysSource);
                        }
                        else {
                            // An unbound KeyInfo is tied to this request before sending, so the
                            // later install can find the keys by request id. If that cannot be
                            // saved, the request is not sent.
                            if(keyInfo.requestId == null)
                            {
                                keyInfo.requestId = request.dssCertificateRequestId;
                                if (!_StorageManager.getInstance().updateKeyPair(keyInfo))
                                {
                                    failSigningWithError(userCallback, new DSSError(DSSError.DSS_ERROR_STORAGE_OPERATION_FAILED), keysSource);
                                    return;
                                }
                            }
                            DssLog.info("DSSCertificatesManagerNonQual", "Signed certificate request: " + ByteUtils.toHexString(signedRequest));
                            DSSNetworkManager.getInstance().createSignedCertificate(
                                    user,
                                    request.caId,
                                    request.dssCertificateRequestId,
                                    request.subjectDN,
                                    signedRequest,
                                    new SignCertificateRequestNetworkCallback(userCallback, user, keysSource)
                            );
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Both failure helpers post the callback to the UI thread, even when called from the
     * background signing thread.
     */
    private static void failSigningWithNetworkError(final DSSSignCertificateRequestCallback userCallback, final DSSNetworkError error, final KeysSource keysSource) {
        DssLog.debug("DSSCertificatesManagerNonQual", "Finishing with error " + error);
        runOnUiThread(() -> userCallback.error(error, keysSource));
    }

    private static void failSigningWithError(final DSSSignCertificateRequestCallback userCallback, final DSSError error, final KeysSource keysSource) {
        DssLog.debug("DSSCertificatesManagerNonQual", "Finishing with error " + error);
        runOnUiThread(() -> userCallback.error(error, keysSource));
    }

    /**
     * Installs the specified certificate.
     * To perform this operation, the keys corresponding to the certificate request must be available on this device.
     * Keys from the local generic source are used directly; otherwise the operation is passed to the session coordinator.
     *
     * @param user The user for whom the operation will be performed
     * @param cert The certificate to install
     * @param userCallback The callback describing the result
     */
    public static void installCertificate(DSSUser user, final DSSCertificate cert, final DSSUserCallback userCallback) {
        DssLog.invoked("DSSCertificatesManagerNonQual", "installCertificate() for " + user + "; certificate id = " + cert.dssCertificateId);
        List<KeyInfo> currentKeyInfos = _StorageManager.getInstance().findKeyPairs(user.dssUserId);

        KeyInfo requestKeyInfo = null;

        for(KeyInfo keyInfo : currentKeyInfos) {
            // Keys for a certificate are found through the request it was issued from. A
            // certificate without a matching request id fails with error 35.
            if(keyInfo.requestId != null && keyInfo.requestId.equals(cert.dssCertificateRequestId)) {
                requestKeyInfo = keyInfo;
                break;
            }
        }

        if(requestKeyInfo == null) {
            DssLog.error("DSSCertificatesManagerNonQual", "No key container found to perform the operation");
            finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_KEY_PAIR_DOES_NOT_EXIST));
        }
        else {
            // Local generic keys are installed directly once a generated PIN is available. Any
            // other source is handed to the session coordinator with the saved callback, which
            // reports the result.
            if(requestKeyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric)) {
                // The PIN is checked here only so that a missing PIN fails with error 4 before the
                // full install path runs. The overload generates the PIN again itself.
                final String pin = KeyInfo.generatePin(user.dssUserId);
                if(pin == null || pin.isEmpty()) {
                    finishWithError(userCallback, new DSSError(DSSError.DSS_ERROR_PASS_EMPTY));
                    return;
                }
                installCertificate(user, cert, requestKeyInfo, new KeysSourceLocalGeneric(), userCallback);
            }
            else {
                SessionCoordinator.getInstance().saveCallback(userCallback);
                SessionCoordinator.getInstance().startCommonOperation(null, user, __ui_BaseCoordinator.Action.InstallCertificate, cert, null, false, false);

            }
        }
    }

    /**
     * Converts a previously obtained certificate request into an actual certificate.
     * Same as calling the overload with a null activity.
     *
     * @param user The user for whom the operation will be performed
     * @param request The certificate request to convert into a certificate
     * @param keysSourceIdentifier Keys source identifier for keys corresponding to the certificate request
     * @param userCallback The callback describing the result
     */
    public static void signCertificateRequest(DSSUser user, final DSSCertificate request, KeysSourceIdentifier keysSourceIdentifier, final DSSSignCertificateRequestCallback userCallback) {
        // Passing a null activity lets the coordinator run without a caller-supplied activity.
        signCertificateRequest(null, user, request, keysSourceIdentifier, userCallback);
    }

    /**
     * Converts a previously obtained certificate request into an actual certificate.
     * The operation is passed to the session coordinator.
     *
     * @param activity The activity to use, may be null
     * @param user The user for whom the operation will be performed
     * @param request The certificate request to convert into a certificate
     * @param keysSourceIdentifier Keys source identifier for keys corresponding to the certificate request
     * @param userCallback The callback describing the result
     */
    public static void signCertificateRequest(Activity activity, DSSUser user, final DSSCertificate request, KeysSourceIdentifier keysSourceIdentifier, final DSSSignCertificateRequestCallback userCallback) {
        DssLog.invoked("DSSCertificatesManagerNonQual", "signCertificateRequest() [default] for " + user + "; request id = " + request.dssCertificateRequestId);
        // The callback is saved on the coordinator first, because the coordinator reports through
        // it rather than through a parameter.
        SessionCoordinator.getInstance().saveCallback(userCallback);
        SessionCoordinator.getInstance().startCommonOperation(activity, user, __ui_BaseCoordinator.Action.SignCertificateRequest, request, keysSourceIdentifier, false, false);
    }

}
