package ru.zaltevio.mydss.sdk.v2;

import java.util.List;
import java.util.Map;

import ru.zaltevio.mydss.sdk.v2.utils.DSSCertificateNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSCertificatesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;

/**
 * Certificates manager
 */
@SuppressWarnings("unused")
public final class DSSCertificatesManager extends CallbackInvoker {

    /**
     * Creates new certificate for the user specified.
     * Delegates to {@link BaseDSSCertificatesManagerNonQual}.
     *
     * @param user {@link DSSUser}
     * @param duration validity of certificate requested
     * @param profileName the profile name future certificate will conform to
     * @param parameters certificate request parameters
     * @param callback {@link DSSCertificateNetworkCallback} containing delegate-methods for calling in different cases
     */
    public static void createCertificate(DSSUser user, int duration, String profileName, Map<String, String> parameters, DSSCertificateNetworkCallback callback) {
        DssLog.invoked("DSSCertificatesManager", "createCertificate() for " + user);
        BaseDSSCertificatesManagerNonQual.createCertificate(user, duration, profileName, parameters, false, callback);
    }

    /**
     * Request certificate revocation
     *
     * @param user {@link DSSUser} the manager acts for
     * @param certificateId ID of certificate, for which revocation is requested
     * @param reason {@link RevokeReason} of revocation
     * @param revocationTime revocation time
     * @param callback {@link DSSNetworkCallback} containing delegate-methods for calling in different cases
     */
    public static void revokeCertificate(DSSUser user, String certificateId, RevokeReason reason, long revocationTime, DSSNetworkCallback callback) {
        DssLog.invoked("DSSCertificatesManager", "revokeCertificate() for " + user + "; cid = " + certificateId);
        DSSNetworkManager.getInstance().revokeCertificate(user, certificateId, reason, revocationTime, callback);
    }

    /**
     * Request temporary certificate hold
     *
     * @param user {@link DSSUser} the manager acts for
     * @param certificateId ID of certificate for which hold is requested
     * @param dateFrom start of hold period
     * @param dateTo end of hold period
     * @param callback {@link DSSNetworkCallback} containing delegate-methods for calling in different cases
     */
    public static void suspendCertificate(DSSUser user, String certificateId, long dateFrom, long dateTo, DSSNetworkCallback callback) {
        DssLog.invoked("DSSCertificatesManager", "suspendCertificate() for " + user + "; cid = " + certificateId);
        DSSNetworkManager.getInstance().holdCertificate(user, certificateId, dateFrom, dateTo, callback);
    }

    /**
     * Activate certificate, if it is currently on hold (suspended)
     *
     * @param user {@link DSSUser} the manager acts for
     * @param certificateId ID of certificate to activate
     * @param callback {@link DSSNetworkCallback} containing delegate-methods for calling in different cases
     */
    public static void unSuspendCertificate(DSSUser user, String certificateId, DSSNetworkCallback callback) {
        DssLog.invoked("DSSCertificatesManager", "unSuspendCertificate() for " + user + "; cid = " + certificateId);
        DSSNetworkManager.getInstance().unholdCertificate(user, certificateId, callback);
    }

    /**
     * Attaches certificate to a user and stores key pair information for it.
     * Fails if the certificate has no container name set.
     *
     * @param user registered {@link DSSUser}
     * @param dssCertificate object with certificate content & container name specified
     * @param callback {@link DSSCertificateNetworkCallback} containing delegate-methods for calling in different cases
     */
    public static void setCertificate(DSSUser user, DSSCertificate dssCertificate, DSSCertificateNetworkCallback callback) {
        DssLog.invoked("DSSCertificatesManager", "setCertificate() for " + user);
        // The name and source are read from the passed certificate before the call, because the
        // success callback receives a different certificate object from the server.
        String containerName = dssCertificate.containerName;
        KeysSourceIdentifier keysSourceId = dssCertificate.keysSourceIdentifier;
        // A missing container name fails at once with error 3 and no network request, since the
        // stored key pair could not be located later without it.
        if (containerName == null) {
            DssLog.error("DSSCertificatesManager", "Container name not set");
            finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_GENERAL));
            return;
        }
        // Only the certificate content is sent to the server; the container name and keys source
        // stay local and are kept in the key pair record.
        DSSNetworkManager.getInstance().installCertificate(user, dssCertificate.content, new DSSCertificateNetworkCallback() {
            @Override
            public void error(DSSNetworkError error) {
                finishWithError(callback, error);
            }
            @Override
            public void success(DSSCertificate dssCertificate) {
                KeyInfo keyInfo = new KeyInfo(user.dssUserId);
                keyInfo.certificateId = dssCertificate.dssCertificateId;
                keyInfo.containerName = containerName;
                keyInfo.keysSourceIdentifier = keysSourceId;
                // The constant is compared first, so a certificate with a container name but no
                // keys source identifier is stored with the KeyInfo default.
                if (KeysSourceIdentifier.RUTOKEN_NFC.equals(keysSourceId)) {
                    // Key pairs on an RUTOKEN_NFC source are always recorded as not exportable,
                    // whatever KeyInfo sets by default.
                    keyInfo.exportable = false;
                }
                // Update first and add only if nothing was updated, so setting the same
                // certificate twice leaves one record rather than two.
                if (!_StorageManager.getInstance().updateKeyPair(keyInfo)) {
                    _StorageManager.getInstance().addKeyPair(keyInfo);
                }
                finishWithSuccess(callback, dssCertificate);
            }
        });
    }

    /**
     * Lists certificates of the user
     *
     * @param user {@link DSSUser} to list certificates of
     * @param callback {@link DSSCertificatesNetworkCallback} containing delegate-methods for calling in different cases
     */
    public static void listCertificates(DSSUser user, DSSCertificatesNetworkCallback callback) {
        DssLog.invoked("DSSCertificatesManager", "listCertificates() for " + user);
        DSSNetworkManager.getInstance().getCertificates(user, callback);
    }

    /**
     * Updates Friendly name for certificate
     * @param user {@link DSSUser}
     * @param certificateId Internal ID of certificate
     * @param friendlyName Plain string
     * @param callback {@link DSSNetworkCallback}, not the {@link DSSCertificateNetworkCallback}
     */
    public static void setCertificateFriendlyName(DSSUser user, String certificateId, String friendlyName, DSSNetworkCallback callback) {
        DssLog.invoked("DSSCertificatesManager", "setCertificateFriendlyName() for " + user + "; cid = " + certificateId);
        DSSNetworkManager.getInstance().setCertificateFriendlyName(user, certificateId, friendlyName, callback);
    }

    /**
     * Delete a certificate for the user.
     *
     * After the certificate is deleted, a locally stored key pair bound to the given request ID
     * or certificate ID is deleted as well.
     *
     * @param user {@link DSSUser} user who gives order to delete certificate
     * @param certId Certificate ID
     * @param reqId request ID
     * @param callback {@link DSSNetworkCallback} containing delegate-methods for calling in different cases
     */
    public static void deleteCertificate(DSSUser user, final String certId, final String reqId, final DSSNetworkCallback callback) {
        DssLog.invoked("DSSCertificatesManager", "deleteCertificate() for " + user + "; cid = " + certId);
        DSSNetworkManager.getInstance().deleteCertificate(user, certId, reqId, new DSSNetworkCallback() {
            @Override
            public void error(DSSNetworkError e) {
                finishWithError(callback, e);
            }

            @Override
            public void onTaskCreated(AsyncTask v) {
                notifyTaskCreated(callback, v);
            }

            @Override
            public void success() {
                // Local key pairs are touched only after the server confirms deletion; on error
                // the stored keys are kept.
                DssLog.info("DSSCertificatesManager", "Certificate was deleted, checking if any asymmetric keys must be deleted");
                List<KeyInfo> keyInfos = _StorageManager.getInstance().findKeyPairs(user.dssUserId);
                for (KeyInfo keyInfo : keyInfos) {
                    String reqIdInt = keyInfo.requestId;
                    // At most one key pair is removed: the loop stops at the first record matching
                    // either the request ID or the certificate ID. A record is matched by request
                    // ID before its own certificate ID is checked.
                    if (reqIdInt != null && reqIdInt.equals(reqId)) {
                        DssLog.info("DSSCertificatesManager", "Deleted key pair by request id: " + _StorageManager.getInstance().deleteKeyPair(keyInfo));
                        break;
                    }
                    String certIdInt = keyInfo.certificateId;
                    // A null certId matches no record, because the stored ID must be non-null to
                    // be compared.
                    if (certIdInt != null && certIdInt.equals(certId)) {
                        DssLog.info("DSSCertificatesManager", "Deleted key pair by certificate id: " + _StorageManager.getInstance().deleteKeyPair(keyInfo));
                        break;
                    }
                }
                // Success is reported even when no key pair matched or the local deletion failed;
                // the result of deleteKeyPair is only logged.
                finishWithSuccess(callback);
            }
        });
    }

    /**
     * Set default certificate
     *
     * @param user {@link DSSUser}
     * @param certId ID of certificate
     * @param callback {@link DSSNetworkCallback} containing delegate-methods for calling in different cases
     */
    public static void setDefaultCertificate(DSSUser user, String certId, DSSNetworkCallback callback) {
        DssLog.invoked("DSSCertificatesManager", "setDefaultCertificate() for " + user + "; cid = " + certId);
        DSSNetworkManager.getInstance().setDefaultCertificate(user, certId, callback);
    }

    /**
     * Order matters if the ordinal or name is passed to the server when revoking.
     */
    public enum RevokeReason {
        CRL_REASON_UNSPECIFIED,
        CRL_REASON_KEY_COMPROMISE,
        CRL_REASON_CA_COMPROMISE,
        CRL_REASON_AFFILIATION_CHANGED,
        CRL_REASON_SUPERSEDED,
        CRL_REASON_CESSATION_OF_OPERATION
    }
}
