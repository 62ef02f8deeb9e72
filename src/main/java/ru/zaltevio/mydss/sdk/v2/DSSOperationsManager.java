package ru.zaltevio.mydss.sdk.v2;

import android.app.Activity;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.sdk.v2.utils.DSSAPIVersionsCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDocumentIdNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDocumentNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSGetDocumentBinaryDataCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsInfoCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignResultNetworkCallback;

/**
 * The operations manager. Its job is to perform the required actions on different electronic document operations.
 *
 */
public final class DSSOperationsManager extends CallbackInvoker {

    /**
     * Defines the signing mode: offline or online.
     *
     * <p>The signing process in online mode requires a permanent Internet connection.</p>
     *
     */
    public enum SignMode {
        Online,
        Offline
    }

    /**
     * {@link DSSOperation} package type.
     *
     */
    public enum OperationType
    {
        SecondaryAuthSignDocs,
        SignDocument,
        DecryptDocument,
        PrivateKeyAccess
    }

    /**
     * Access denied to the document or user.
     *
     */
    public static class DeclinedDocument
    {
        protected String id;
        protected String documentHash;
        protected String declineReason;

        /**
         * Returns the reason for declining (for debug purposes only).
         *
         * @return the reason for declining
         */
        public String getDeclineReason() { return declineReason; }
        public String getHash() {
            return documentHash;
        }
        public String getId() { return id; }

        protected DeclinedDocument() {}

        protected JSONObject toJSON() {
            try {
                JSONObject node = new JSONObject();
                node.put("id", id);
                node.put("documentHash", documentHash);
                return node;
            } catch (Exception e) {
                DssLog.error(TAG, "Failed to get JSON for document " + this, e);
                return null;
            }
        }

        /**
         * Creates an instance of the {@link DeclinedDocument} class for the given parameters.
         *
         * @param id document ID
         * @param documentHash hash of the document
         *
         */
        public DeclinedDocument(String id, String documentHash) {
            declineReason = "not authorized";
            this.id = id;
            this.documentHash = documentHash;
        }
    }

    /**
     * Access granted or document decrypted.
     *
     */
    public static class ConfirmedDocument
    {
        protected String id;
        protected String documentHash;
        protected String signedHash;
        protected String signedDocId;
        protected String decryptedDocId;

        /**
         * Returns the decrypted document ID.
         *
         * @return the ID of the decrypted document
         */
        public String getDecryptedDocId() {
            return decryptedDocId;
        }
        public String getHash() {
            return documentHash;
        }
        public String getId() {
            return id;
        }
        public String getSignedDocId() {
            return signedDocId;
        }
        public String getSignedHash() {
            return signedHash;
        }

        protected ConfirmedDocument() {}

        protected JSONObject toJSON() {
            try {
                JSONObject node = new JSONObject();
                node.put("id", id);
                node.put("documentHash", documentHash);
                node.put("signedHash", signedHash);
                node.put("signedDocId", signedDocId);
                node.put("decryptedDocId", decryptedDocId);
                return node;
            } catch (Exception e) {
                DssLog.error(TAG, "Failed to get JSON for document " + this, e);
                return null;
            }
        }

        /**
         * Creates an instance of the {@link ConfirmedDocument} class for the given parameter.
         *
         * @param id document ID
         *
         */
        public ConfirmedDocument(String id) {
            this.id = id;
        }

        /**
         * Creates an instance of the {@link ConfirmedDocument} class for the given parameters.
         *
         * @param id document ID
         * @param documentHash hash of the document
         *
         */
        public ConfirmedDocument(String id, String documentHash) {
            this.id = id;
            this.documentHash = documentHash;
        }

        /**
         * Creates an instance of the {@link ConfirmedDocument} class for the given parameters.
         *
         * @param id document ID
         * @param documentHash hash of the document
         * @param decryptedDocId ID of the decrypted document
         *
         */
        public ConfirmedDocument(String id, String documentHash, String decryptedDocId) {
            this.id = id;
            this.documentHash = documentHash;
            this.decryptedDocId = decryptedDocId;
        }

        /**
         * Creates an instance of the {@link ConfirmedDocument} class for the given parameters.
         *
         * @param id document ID
         * @param documentHash hash of the document
         * @param signedHash hash of the signature
         * @param signedDocId ID of the signed document
         *
         */
        public ConfirmedDocument(String id, String documentHash, String signedHash, String signedDocId) {
            this.id = id;
            this.documentHash = documentHash;
            this.signedHash = signedHash;
            this.signedDocId = signedDocId;
        }
    }

    /**
     * Approves operation
     *
     */
    public static class ApproveRequest {
        protected String operationId;
        protected DSSOperation.DSSOperationDataType operationType;
        protected SignParams signParams;
        protected List confirmedDocuments;
        protected List declinedDocuments;
        protected HashMap parameters;
        protected long timestamp; // ms
        protected String confirmationCode;

        protected DSSNetworkError onlineConfirmationResult;
        protected DSSError offlineError;

        private ApproveRequest() {}


        /**
         * Sets confirmationCode to a Base64 HMAC over the key ID, optional fingerprint and the
         * request JSON, or sets offlineError and leaves confirmationCode null.
         */
        private void computeHmac(DSSUser user) {
            if (!user.isReadyToSign()) {
                offlineError = new DSSError(DSSError.DSS_ERROR_USER_NOT_READY_TO_SIGN);
                return;
            }

            // The JSON is serialized once here; toRequestJSON serializes it again, so both must
            // produce the same text for the HMAC to match.
            String jsonStr = toJSON2().toString();
            DssLog.info(TAG, "ApproveRequest json: " + jsonStr);

            // The HMAC input is keyId + fingerprint (when set) + JSON, concatenated in exactly
            // this order.
            StringBuilder psswdStr = new StringBuilder(user.myDssKeyId);

            if (user.fingerprintSet) {
                // With no stored encrypted fingerprint the current device fingerprint is used
                // instead.
                if (user.encryptedFingerprint == null) {
                    psswdStr.append(_MyDssCore.getInstance().getDeviceFingerprint());
                } else {
                    byte[] fingerprint = Base64Utils.decode(user.encryptedFingerprint, user.rawFingerprintLength);
                    // A fingerprint that cannot be decoded ends with error 11 before any HMAC is
                    // computed.
                    if (fingerprint == null) {
                        offlineError = new DSSError(DSSError.DSS_ERROR_HARDWARE_DECRYPTION);
                        return;
                    }
                    psswdStr.append(new String(fingerprint));
                }
            }

            String psswd = psswdStr.append(jsonStr).toString();

            byte[] jsonStrBytes = psswd.getBytes(StandardCharsets.UTF_8);
            // The output buffer is 32 bytes, which the HMAC routine is expected to fill.
            byte[] outputHmac = new byte[32];
            Arrays.fill(outputHmac, (byte)0);
            int ret = DSSUser.generateHMAC(
                    KeyHandles.getHandleValue(user.handleHmac),
                    jsonStrBytes,
                    outputHmac
            );
            // A nonzero return from generateHMAC is kept as the second argument of error 37.
            if (ret != 0) {
                offlineError = new DSSError(37, ret);
                return;
            }
            confirmationCode = ByteUtils.encodeBase64(outputHmac);
        }

        /**
         * Creates a builder to gradually construct a new {@code ApproveRequest}.
         *
         * @return operation builder
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * With jsonString true the approved operation is embedded as a JSON string instead of a
         * nested object; serialization errors are logged and yield a partial object.
         */
        protected String toRequestJSON(boolean jsonString) {
            JSONObject jsonNode = new JSONObject();
            try {
                JSONObject jsonNode2 = toJSON2();
                jsonNode.put("approvedOperation", jsonString ? jsonNode2.toString() : jsonNode2);
                jsonNode.put("hmac", confirmationCode);
            } catch (Exception err) {
                DssLog.error(TAG, "Caught exception while converting ApproveRequest to json", err);
            }
            return jsonNode.toString();
        }

        @Override
        public String toString() {
            return "ApproveRequest{" +
                    "transactionId='" + operationId + '\'' +
                    ", timestamp=" + timestamp +
                    ", confirmationCode='" + confirmationCode + '\'' +
                    '}';
        }

        /**
         * Builds the signed payload; null fields are left out, except timeStamp, which is always
         * written.
         */
        private JSONObject toJSON2() {
            JSONObject node = new JSONObject();
            try {
                if (null != operationId) {
                    node.put("id", operationId);
                }
                if (null != operationType) {
                    // The operation type is sent as its enum ordinal, so reordering
                    // DSSOperationDataType changes the wire value.
                    node.put("operationType", operationType.ordinal());
                }
                if (null != signParams || null != parameters) {
                    JSONObject paramsNode;
                    // When both are present, entries from parameters overwrite same-named keys
                    // from signParams, including pinCode.
                    if (null != signParams) {
                        paramsNode = signParams.toJSON();
                        if (null != parameters) {
                            for (String key : (Set<String>)parameters.keySet()) {
                                paramsNode.put(key, parameters.get(key));
                            }
                        }
                    } else {
                        paramsNode = new JSONObject(parameters);
                    }
                    node.put("parameters", paramsNode);
                }
                if (null != this.confirmedDocuments) {
                    JSONArray confirmed = new JSONArray();
                    for (ConfirmedDocument doc : (List<ConfirmedDocument>)confirmedDocuments) {
                        // toJSON may return null on failure, which adds a null entry to the array.
                        confirmed.put(doc.toJSON());
                    }
                    node.put("confirmedDocuments", confirmed);
                }
                if (null != this.declinedDocuments) {
                    JSONArray declined = new JSONArray();
                    for (DeclinedDocument doc : (List<DeclinedDocument>)declinedDocuments) {
                        declined.put(doc.toJSON());
                    }
                    node.put("declinedDocuments", declined);
                }
                node.put("timeStamp", timestamp);
            } catch (Exception e) {
                DssLog.error(TAG, "Cannot construct JSON for ApproveRequest", e);
            }
            return node;
        }

        /* getters */

        /**
         * Returns the offline sigining error.
         *
         * @return the error
         */
        public DSSError getOfflineError() {
            return offlineError;
        }
        public DSSNetworkError getOnlineConfirmationResult() {
            return onlineConfirmationResult;
        }
        public String getConfirmationCode() {
            return confirmationCode;
        }
        public List<ConfirmedDocument> getConfirmedDocuments() {
            return confirmedDocuments;
        }
        public List<DeclinedDocument> getDeclinedDocuments() {
            return declinedDocuments;
        }
        public String getOperationId() {
            return operationId;
        }
        public DSSOperation.DSSOperationDataType getOperationType() {
            return operationType;
        }
        public HashMap<String, String> getParameters() {
            return parameters;
        }
        public SignParams getSignParams() {
            return signParams;
        }
        public long getTimestamp() {
            return timestamp;
        }

        public static final class Builder {
            private String operationId;
            private DSSOperation.DSSOperationDataType operationType;
            private SignParams signParams;
            private List confirmedDocuments;
            private List declinedDocuments;
            private HashMap parameters;
            private long timestamp;

            public Builder() {}

            private ApproveRequest createRequest() {
                ApproveRequest request = new ApproveRequest();
                request.operationId = this.operationId;
                request.operationType = this.operationType;
                request.signParams = this.signParams;
                request.confirmedDocuments = this.confirmedDocuments;
                request.declinedDocuments = this.declinedDocuments;
                request.parameters = this.parameters;
                // A timestamp of 0 means unset and is replaced by the current time when the
                // request is built.
                request.timestamp = this.timestamp == 0 ? _MyDssCore.getCurrentTime() : this.timestamp;
                return request;
            }

            /**
             * Creates a new instance of the {@code ApproveRequest} class with the given parameters.
             *
             * @param myDssUser the user with a permanent private key for local signing
             * @return the created {@code ApproveRequest} instance
             */
            public ApproveRequest build(DSSUser myDssUser) {
                ApproveRequest request = createRequest();
                request.computeHmac(myDssUser);
                return request;
            }

            /**
             * Sets the documents matching the confirmation code.
             *
             * @param documents the documents matching the confirmation code
             * @return the current instance of the class
             */
            public Builder confirmedDocuments(List<DSSOperation.DSSDocument> documents) {
                this.confirmedDocuments = new ArrayList();
                for (DSSOperation.DSSDocument doc : documents) {
                    this.confirmedDocuments.add(new ConfirmedDocument(doc.id, doc.documentHash));
                }
                return this;
            }

            /**
             * Declines access to the documents.
             *
             * @param documents the documents to which access is declined
             *
             */
            public void declinedDocuments(List<DSSOperation.DSSDocument> documents) {
                this.declinedDocuments = new ArrayList();
                for (DSSOperation.DSSDocument doc : documents) {
                    this.declinedDocuments.add(new DeclinedDocument(doc.id, doc.documentHash));
                }
            }

            /**
             * Builds a request that carries an error and no confirmation code.
             */
            protected ApproveRequest build(DSSError offlineError) {
                ApproveRequest request = createRequest();
                request.offlineError = offlineError;
                return request;
            }

            protected ApproveRequest build(DSSNetworkError onlineConfirmationError) {
                ApproveRequest request = createRequest();
                request.onlineConfirmationResult = onlineConfirmationError;
                return request;
            }

            /**
             * Sets the operation ID.
             *
             * @param operationId operation ID
             * @return the current instance of the class
             */
            public Builder operationId(String operationId) {
                this.operationId = operationId;
                return this;
            }

            /**
             * Sets the operation type.
             *
             * @param operationType operation type
             * @return the current instance of the class
             */
            public Builder operationType(DSSOperation.DSSOperationDataType operationType) {
                this.operationType = operationType;
                return this;
            }

            /**
             * Sets the parameters for specific requests.
             *
             * @param parameters parameters for specific requests
             * @return the current instance of the class
             */
            public Builder parameters(HashMap<String, String> parameters) {
                this.parameters = parameters;
                return this;
            }

            /**
             * Sets the confirmed documents.
             *
             * @param documents confirmed documents
             * @return the current instance of the class
             */
            public Builder preparedConfirmedDocuments(List<ConfirmedDocument> documents) {
                this.confirmedDocuments = documents;
                return this;
            }

            /**
             * Sets the signing settings.
             *
             * @param signParams signingsettings
             * @return the current instance of the class
             */
            public Builder signParams(SignParams signParams) {
                this.signParams = signParams;
                return this;
            }

            /**
             * Sets the request timestamp.
             *
             * @param timestamp request timestamp (provided in milliseconds)
             * @return the current instance of the class
             */
            public Builder timestamp(long timestamp) {
                this.timestamp = timestamp;
                return this;
            }
        }
    }


    public static class SignParams implements Serializable {
        private String signTemplateId;
        private String certId;

        /**
         * Returns the certificate ID that matches the key that was used when signing a document or authorizing in a service.
         *
         * @return the ID used to find keys when signing or authorizing in a service
         */
        public String getCertId() {
            return certId;
        }

        /**
         * Returns the operation ID used to get the document signing template.
         *
         * @return the operation ID used to get the document signing template
         */
        public String getSignTemplateId() {
            return signTemplateId;
        }

        protected SignParams() {}

        /**
         * pinCode is always sent as an empty string.
         */
        protected JSONObject toJSON() {
            JSONObject node = new JSONObject();
            try {
                node.put("signTemplateId", signTemplateId);
                node.put("certId", certId);
                node.put("pinCode", "");
            } catch (Exception e) {
                DssLog.error(TAG, "Cannot construct JSON for SignParams", e);
            }
            return node;
        }

        /**
         * Creates an instance of the {@link SignParams} class with the required parameters.
         *
         * @param signTemplateId operation ID to get the signing template
         * @param certId certificate ID
         *
         */
        public SignParams(String signTemplateId, String certId) {
            this.signTemplateId = signTemplateId;
            this.certId = certId;
        }
    }

    /**
     * Result of signing a single document.
     *
     */
    public static class SignResults extends ApiImportable {
        private String refId;
        private String originalRefId;
        private String status;
        private String error;
        private String errorDescription;

        protected SignResults() {}

        @Override
        public String toString() {
            return "SignResults{" +
                    "refId='" + refId + '\'' +
                    ", originalRefId='" + originalRefId + '\'' +
                    ", status='" + status + '\'' +
                    ", error='" + error + '\'' +
                    ", errorDescription='" + errorDescription + '\'' +
                    '}';
        }

        @Override
        protected SignResults importFromAPI(String jsonAnswer) {
            try {
                JSONObject node = new JSONObject(jsonAnswer);
                refId = JsonUtils.readString(node, "refId");
                originalRefId = JsonUtils.readString(node, "originalRefId");
                status = JsonUtils.readString(node, "status");
                error = JsonUtils.readString(node, "error");
                errorDescription = JsonUtils.readString(node, "errorDescription");
                this.imported = true;
            } catch (Exception e) {
                DssLog.error(TAG, "Failed to import sign results", e);
                this.imported = false;
            }
            return this;
        }

        /**
         * Returns an error ID.
         *
         * @return the error ID (may be empty)
         */
        public String getError() {
            return error;
        }
        public String getErrorDescription() {
            return errorDescription;
        }
        public String getOriginalRefId() {
            return originalRefId;
        }
        public String getRefId() {
            return refId;
        }
        public String getStatus() {
            return status;
        }
    }

    /**
     * Confirms the operation with a prepared confirmation request.
     *
     * @param myDssUser the user on behalf of whom the operation is confirmed
     * @param request the confirmation request
     * @param callback the callback that will be called after the confirmation
     */
    public static void confirmOperation(DSSUser myDssUser, ApproveRequest request, DSSNetworkCallback callback) {
        DssLog.invoked(TAG, "confirmOperation() for " + myDssUser);
        DSSOperationsManagerNonQual.confirmOperation(myDssUser, request, callback);
    }

    /**
     * Signs documents with a prepared confirmation request.
     *
     * @param myDssUser the user on behalf of whom you want to sign the documents
     * @param request the confirmation request
     * @param callback the callback that will be called after signing the documents
     */
    public static void signDocuments(DSSUser myDssUser, ApproveRequest request, DSSSignResultNetworkCallback callback) {
        DssLog.invoked(TAG, "signDocuments() for " + myDssUser);
        DSSOperationsManagerNonQual.signDocuments(myDssUser, request, callback);
    }

    /**
     * Signs the specified documents.
     *
     * @param myDssUser the user on behalf of whom you want to sign the documents
     * @param documentIdsToSign the documents to be signed
     * @param signParams signing settings
     * @param callback the callback that will be called after signing the documents
     */
    public static void signDocuments(DSSUser myDssUser, ArrayList<String> documentIdsToSign, SignParams signParams, DSSSignResultNetworkCallback callback) {
        signDocuments(null, myDssUser, documentIdsToSign, signParams, callback);
    }

    /**
     * Signs the specified documents.
     *
     * @param activity the current activity of the user
     * @param myDssUser the user on behalf of whom you want to sign the documents
     * @param documentIdsToSign the documents to be signed
     * @param signParams signing settings
     * @param callback the callback that will be called after signing the documents
     */
    public static void signDocuments(Activity activity, DSSUser myDssUser, ArrayList<String> documentIdsToSign, SignParams signParams, DSSSignResultNetworkCallback callback) {
        DssLog.invoked(TAG, "signDocuments() for " + myDssUser);
        // An empty document list fails at once with error 34 and no callback is saved.
        if (documentIdsToSign.isEmpty()) {
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
            return;
        }

        // The callback must be saved before startSigning so the session can report its result.
        SessionCoordinator.getInstance().saveCallback(callback);

        SessionCoordinator.getInstance().startSigning(activity, myDssUser, documentIdsToSign, signParams, false);
    }

    /**
     * Creates a confirmation request (see {@link ApproveRequest}) to sign documents with a certificate from the user's smartphone.
     *
     * @param myDssUser the user on behalf of whom you want to sign the documents
     * @param documentIdsToSign the documents to be signed
     * @param signParams signing settings
     * @param callback the callback that will be called after creating the confirmation request
     */
    public static void signDocumentsOffline(DSSUser myDssUser, ArrayList<String> documentIdsToSign, SignParams signParams, DSSApproveRequestNetworkCallback callback) {
        signDocumentsOffline(null, myDssUser, documentIdsToSign, signParams, callback);
    }

    /**
     * Creates a confirmation request (see {@link ApproveRequest}) to sign documents with a certificate from the user's smartphone.
     *
     * @param activity the current activity of the user
     * @param myDssUser the user on behalf of whom you want to sign the documents
     * @param documentIdsToSign the documents to be signed
     * @param signParams signing settings
     * @param callback the callback that will be called after creating the confirmation request
     */
    public static void signDocumentsOffline(Activity activity, DSSUser myDssUser, ArrayList<String> documentIdsToSign, SignParams signParams, DSSApproveRequestNetworkCallback callback) {
        DssLog.invoked(TAG, "signDocumentsOffline() for " + myDssUser);
        // An empty document list fails at once with error 34, as in the online variant.
        if (documentIdsToSign.isEmpty()) {
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
            return;
        }

        SessionCoordinator.getInstance().saveCallback(callback);

        // The final true selects offline signing, which produces an ApproveRequest.
        SessionCoordinator.getInstance().startSigning(activity, myDssUser, documentIdsToSign, signParams, true);
    }

    /**
     * Gets the user operations list.
     *
     * @param myDssUser the user on behalf of whom you want to sign the documents
     * @param operationType operation type
     * @param bookmark bookmark; needed to perform a full list traversal
     * @param callback the callback that will be called after the user operations list is retrieved
     */
    public static void getOperationsList(DSSUser myDssUser, OperationType operationType, String bookmark, DSSOperationsNetworkCallback callback) {
        DssLog.invoked(TAG, "getOperationsList() for " + myDssUser);
        // A null status is passed; the other overload instead passes null for type and bookmark.
        DSSNetworkManager.getInstance().getOperations(myDssUser, operationType, bookmark, null, callback);
    }

    /**
     * Obtains the user operations list.
     *
     * @param myDssUser the user on behalf of whom you want to sign the documents
     * @param status request status
     * @param callback the callback that will be called after the user operations list is retrieved
     */
    public static void getOperationsList(DSSUser myDssUser, String status, DSSOperationsNetworkCallback callback) {
        DssLog.invoked(TAG, "getOperationsList() for " + myDssUser);
        DSSNetworkManager.getInstance().getOperations(myDssUser, null, null, status, callback);
    }

    /**
     * Creates a confirmation request for signing online.
     *
     * @param myDssUser the user on behalf of whom you want to sign the documents
     * @param operation operation package
     * @param signMode signing mode
     * @param useHardwareCertToSign indicates whether a key on the smartphone should be used for signing
     * @param alwaysAskLocalCertificate indicates whether the certificate should always be asked to save compromised data
     * @param callback the callback that will be called after creating the confirmation request
     */
    public static void confirmOperation(Activity activity, DSSUser myDssUser, DSSOperation operation, SignMode signMode,
                                        boolean useHardwareCertToSign, boolean alwaysAskLocalCertificate,
                                        DSSApproveRequestNetworkCallback callback) {
        confirmOperation(activity, myDssUser, operation, signMode, useHardwareCertToSign, alwaysAskLocalCertificate, false, callback);
    }

    /**
     * Creates a confirmation request for signing online.
     *
     * @param activity the current user's activity
     * @param myDssUser the user on behalf of whom you want to sign the documents
     * @param operation operation package
     * @param signMode signing mode
     * @param useHardwareCertToSign indicates whether a key on the smartphone should be used for signing
     * @param alwaysAskLocalCertificate indicates whether the certificate should always be asked to save compromised data
     * @param askCertificates indicates whether you can select another certificate to sign either party
     * @param callback the callback that will be called after creating the confirmation request
     */
    public static void confirmOperation(Activity activity, DSSUser myDssUser, DSSOperation operation, SignMode signMode,
                                        boolean useHardwareCertToSign, boolean alwaysAskLocalCertificate, boolean askCertificates,
                                        DSSApproveRequestNetworkCallback callback) {
        DssLog.invoked(TAG, "confirmOperation() for " + myDssUser);
        // The callback is saved before the confirmation starts; only the document IDs of the
        // operation are passed on.
        SessionCoordinator.getInstance().saveCallback(callback);

        String [] documents = new String[operation.getDocuments().length];

        for (int i = 0; i < documents.length; i++) {
            documents[i] = operation.getDocuments()[i].getId();
        }

        SessionCoordinator.getInstance().startConfirmation(activity, myDssUser, operation.operationId, documents, signMode, useHardwareCertToSign, alwaysAskLocalCertificate, askCertificates);
    }

    /**
     * Creates a confirmation request for signing online.
     *
     * @param myDssUser the user on behalf of whom you want to sign the documents
     * @param operation operation package
     * @param signMode signing mode
     * @param useHardwareCertToSign indicates whether a key on the smartphone should be used for signing
     * @param alwaysAskLocalCertificate indicates whether the certificate should always be asked to save compromised data
     * @param askCertificates indicates whether you can select another certificate to sign either party
     * @param callback the callback that will be called after creating the confirmation request
     */
    public static void confirmOperation(DSSUser myDssUser, DSSOperation operation, SignMode signMode,
                                        boolean useHardwareCertToSign, boolean alwaysAskLocalCertificate,
                                        boolean askCertificates,
                                        DSSApproveRequestNetworkCallback callback) {
        confirmOperation(null, myDssUser, operation, signMode, useHardwareCertToSign, alwaysAskLocalCertificate, askCertificates, callback);
    }

    /**
     * Creates a confirmation request for signing online.
     *
     * @param myDssUser the user on behalf of whom you want to sign the documents
     * @param operation operation package
     * @param signMode signing mode
     * @param useHardwareCertToSign indicates whether a key on the smartphone should be used for signing
     * @param alwaysAskLocalCertificate indicates whether the certificate should always be asked to save compromised data
     * @param callback the callback that will be called after creating the confirmation request
     */
    public static void confirmOperation(DSSUser myDssUser, DSSOperation operation, SignMode signMode,
                                        boolean useHardwareCertToSign, boolean alwaysAskLocalCertificate,
                                        DSSApproveRequestNetworkCallback callback) {
        confirmOperation(null, myDssUser, operation, signMode, useHardwareCertToSign, alwaysAskLocalCertificate, false, callback);
    }

    /**
     * Gets the operation information.
     *
     * @param myDssUser the user on behalf of whom you need to get the operation information
     * @param transactionId transaction identifier that was issued when the operation was confirmed
     * @param operationId user or device identifier, specified in the operation package
     * @param callback the callback that will be called after getting the operation information
     */
    public static void getOperationsInfo(DSSUser myDssUser, long transactionId, String operationId,
                                         DSSOperationsInfoCallback callback) {
        DssLog.invoked(TAG, "getOperationsInfo() for " + myDssUser);
        DSSNetworkManager.getInstance().getOperationsInfo(myDssUser, transactionId, operationId, callback);
    }

    /**
     * Gets the document.
     *
     * @param myDssUser the user to whom the document belongs
     * @param documentId document identifier
     * @param callback the callback that will be called after getting the document
     */
    public static void getDocumentDescription(DSSUser myDssUser, String documentId,
                                              DSSDocumentNetworkCallback callback) {
        DssLog.invoked(TAG, "getDocumentDescription() for " + myDssUser);
        DSSNetworkManager.getInstance().getDocumentInfo(myDssUser, documentId, callback);
    }

    /**
     * Gets the document content.
     *
     * @param myDssUser the user to whom the document belongs
     * @param documentId the identifier of the document to get
     * @param callback the callback that will be called after the document content is retrieved
     */
    public static void getDocumentBinaryData(DSSUser myDssUser, String documentId, DSSGetDocumentBinaryDataCallback callback) {
        DssLog.invoked(TAG, "getDocumentBinaryData() for " + myDssUser);
        // Content download is allowed only if the operations endpoint reports API version exactly
        // "1.2"; otherwise downloadDocumentContent is still called with allow false.
        DSSNetworkManager.getInstance().getApiVersions(
                myDssUser.serviceUrl,
                MyDss.DSSEndpoint.operations,
                new DSSAPIVersionsCallback() {
                    @Override
                    public void success(String[] versions) {
                        boolean allow = false;
                        for (String version : versions) {
                            if (version.equals("1.2")) {
                                allow = true;
                                break;
                            }
                        }
                        DssLog.info(TAG, allow ? "Allow to continue downloading" : "Deny to continue downloading");
                        DSSNetworkManager.getInstance().downloadDocumentContent(myDssUser, documentId, allow, callback);
                    }

                    @Override
                    public void error(DSSNetworkError error) {
                        DssLog.error(TAG, "Got an error while getting api versions: " + error.getMessage());
                        // A failed version query is passed to the caller's callback, and no
                        // download is attempted.
                        callback.error(error);
                    }
                }
        );
    }

    /**
     * Uploads a document to the MyDSS server.
     *
     * @param myDssUser the user on behalf of whom the document is being uploaded to the server
     * @param refId document identifier
     * @param contentType content type
     * @param contentInfo content details
     * @param content document content
     * @param callback the callback that will be called after the document is uploaded
     *
     */
    public static void uploadDocument(DSSUser myDssUser, String refId, String contentType, String contentInfo, byte[] content, DSSDocumentIdNetworkCallback callback) {
        DssLog.invoked(TAG, "uploadDocument() for " + myDssUser);
        DSSNetworkManager.getInstance().uploadDocument(myDssUser, refId, contentType, contentInfo, content, callback);
    }

    private static final String TAG = "DSSOperationsManager";
}
