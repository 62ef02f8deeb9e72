/*
 * Holds one verification session on the device: its connector URL, ids, required media sources,
 * status and the key pair used to sign requests. A session is built from explicit settings or from
 * QR-code JSON, gets keys from generateKeyPair, and then signs through generateSignature.
 * getAuthHeaders and getAuthHeadersForData wrap that signature as request headers. The key lives
 * in one of two modes: a keystore alias, or a software private key encrypted under a key derived
 * from a fixed password and sessionUUID. toJSON and importFromJSON persist either mode so the
 * session can be restored later.
 */
package tech.brisavik.kyc;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.core.CryptoHelper;
import tech.brisavik.sdk.core.CryptoStoreUtils;
import tech.brisavik.sdk.core.PCPlainDataProvider;

public class KYCSession {

    /**
     * Fixed password that PBKDF2SHA256 stretches, with sessionUUID as salt, into the key that
     * encrypts and decrypts the software private key. Changing it leaves previously stored
     * sessions unable to sign.
     */
    private static final String DEFAULT_PASSWORD = "11111111";
    private static final String TAG = "PCKYCSession";

    String analyserType;
    byte[] challenge;
    long challengeValidity;
    /**
     * Set only in software-key mode, where keyAlias is null. It holds the CryptoStoreUtils-encoded
     * ciphertext, while privateKeyChecksum is the SHA-256 of that ciphertext before encoding.
     */
    byte[] encryptedPrivateKey;
    /**
     * A non-null value means keystore mode: signing goes through this alias, and
     * encryptedPrivateKey and privateKeyChecksum stay null.
     */
    String keyAlias;
    String privateKeyChecksum;
    byte[] publicKey;
    String sessionId;
    SessionStatus sessionStatus = SessionStatus.UNDEFINED;
    List<MediaSourceType> requiredSources = new ArrayList<>();
    /**
     * Random for each new instance and used as the key-derivation salt, so it must be saved and
     * restored with the session. importFromJSON overwrites it with the saved value.
     */
    String sessionUUID = UUID.randomUUID().toString();
    String pcKycConnectorUrl;
    String appExtra;
    String systemId;

    private KYCSession() {
    }

    /**
     * Adds a trailing slash to a URL that lacks one, so a base ending in "api" becomes "api/". A
     * null URL throws NullPointerException from endsWith.
     */
    KYCSession(String pcKycConnectorUrl, String systemId, String appExtra) {
        this();
        this.pcKycConnectorUrl = pcKycConnectorUrl;
        if (!this.pcKycConnectorUrl.endsWith("/"))
            this.pcKycConnectorUrl += "/";
        this.systemId = systemId;
        this.appExtra = appExtra;
    }

    /**
     * Only pc-kyc-connector-url is required, and system_id defaults to null. app_extra must be a
     * JSON object and is kept as its compact string. Any parse failure, including a non-object
     * app_extra, is rethrown as a RuntimeException carrying the original message.
     */
    KYCSession(String qrCodeData) {
        this();
        try {
            JSONObject jsonObject = new JSONObject(qrCodeData);
            if (jsonObject.has("pc-kyc-connector-url"))
                pcKycConnectorUrl = jsonObject.getString("pc-kyc-connector-url");
            else
                throw new Exception("Missing URL to interact with KYC-Connector");
            if (!pcKycConnectorUrl.endsWith("/"))
                pcKycConnectorUrl = pcKycConnectorUrl + "/";
            if (jsonObject.has("app_extra"))
                appExtra = jsonObject.getJSONObject("app_extra").toString();
            else
                appExtra = null;

            if (jsonObject.has("system_id"))
                systemId = jsonObject.getString("system_id");
            else
                systemId = null;

        } catch (Exception e) {
            throw new RuntimeException("QR code data is wrong: " + e.getMessage());
        }
    }

    /**
     * Reverses toJSON, returning null instead of throwing on any failure. Examples are a missing
     * required key, or a source name with no MediaSourceType constant, which makes valueOf throw.
     */
    static KYCSession importFromJSON(String jsonData) {
        try {
            Logger.v(TAG, "Importing KYC session from JSON: " + jsonData);
            JSONObject jsonObject = new JSONObject(jsonData);
            KYCSession session = new KYCSession();

            session.sessionId = jsonObject.getString("session_id");
            session.sessionUUID = jsonObject.getString("session_UUID");
            session.systemId = jsonObject.has("system_id") ? jsonObject.getString("system_id") : null;

            JSONArray jsonArray = jsonObject.getJSONArray("required_sources");
            for (int i = 0; i < jsonArray.length(); i++)
                session.requiredSources.add(MediaSourceType.valueOf(jsonArray.getString(i)));
            // An unknown code falls back to UNDEFINED. For example, 22 matches PCKEY_READY, while
            // 99 matches nothing and leaves UNDEFINED.
            int sessionStatusCode = jsonObject.getInt("session_status");
            SessionStatus[] sessionStatuses = SessionStatus.values();
            session.sessionStatus = SessionStatus.UNDEFINED;
            for (SessionStatus sessionStatus : sessionStatuses) {
                if (sessionStatusCode == sessionStatus.code) {
                    session.sessionStatus = sessionStatus;
                    break;
                }
            }
            session.pcKycConnectorUrl = jsonObject.getString("pc_kyc_connector_url");

            // toJSON puts null for the unused mode's fields, and org.json's put drops null-valued
            // keys. So a present, non-null key_alias decides the mode, and the else branch needs
            // all three software-key fields.
            if (jsonObject.has("key_alias") && !jsonObject.isNull("key_alias")) {
                session.keyAlias = jsonObject.getString("key_alias");
                session.publicKey = CryptoHelper.getPublicKey(session.keyAlias);
                session.privateKeyChecksum = null;
                session.encryptedPrivateKey = null;
            } else {
                session.keyAlias = null;
                session.publicKey = Base64.decode(jsonObject.getString("public_key"), Base64.NO_WRAP);
                session.privateKeyChecksum = jsonObject.getString("private_key_checksum");
                session.encryptedPrivateKey = Base64.decode(jsonObject.getString("encrypted_private_key"), Base64.NO_WRAP);
            }

            if (jsonObject.has("app_extra"))
                session.appExtra = jsonObject.getString("app_extra");
            session.analyserType = jsonObject.getString("analyser_type");
            return session;
        } catch (Exception e) {
            Logger.e(TAG, "Exception caught while restoring the session", e);
            return null;
        }
    }

    /**
     * Returns 0 on success, 3 when key generation reports an error, and 4 when the private key
     * cannot be encrypted or encoded. A raw private key from the generator puts the session in
     * software mode. Otherwise the generator's alias is kept and the software fields are cleared.
     */
    int generateKeyPair() {
        CryptoHelper.KeyPairGenerationResult keyPairGenerationResult = CryptoHelper.generateKeyPair();
        if (keyPairGenerationResult.errorCode != 0)
            return 3;
        publicKey = keyPairGenerationResult.publicKey;
        if (keyPairGenerationResult.privateKey != null) {
            keyAlias = null;
            encryptedPrivateKey = CryptoHelper.encryptData(CryptoHelper.PBKDF2SHA256(DEFAULT_PASSWORD.getBytes(), sessionUUID.getBytes()), keyPairGenerationResult.privateKey, true);
            if (encryptedPrivateKey == null)
                return 4;
            // The checksum covers the raw ciphertext, taken before CryptoStoreUtils.encode
            // replaces it, so it describes the pre-encoding bytes.
            privateKeyChecksum = CryptoHelper.getSHA256(encryptedPrivateKey);
            encryptedPrivateKey = CryptoStoreUtils.encode(encryptedPrivateKey);
            if (encryptedPrivateKey == null)
                return 4;
        } else {
            keyAlias = keyPairGenerationResult.keyAlias;
            encryptedPrivateKey = null;
            privateKeyChecksum = null;
        }
        return 0;
    }

    /**
     * Signs by keystore alias when one is set. Otherwise it decodes the stored key, decrypts it
     * with the same derived key generateKeyPair used, and signs with the result. Returns null when
     * no key exists or decryption yields null.
     */
    byte[] generateSignature(byte[] data) {
        byte[] signature;
        if (keyAlias != null) {
            PCPlainDataProvider dataProvider = new PCPlainDataProvider(data);
            signature = CryptoHelper.generateSignature(keyAlias, null, dataProvider);
        } else {
            if (encryptedPrivateKey != null) {
                byte[] privateKey = CryptoHelper.decryptData(CryptoHelper.PBKDF2SHA256(DEFAULT_PASSWORD.getBytes(), sessionUUID.getBytes()), CryptoStoreUtils.decode(encryptedPrivateKey), true);
                if (privateKey != null) {
                    PCPlainDataProvider dataProvider = new PCPlainDataProvider(data);
                    signature = CryptoHelper.generateSignature(null, privateKey, dataProvider);
                } else {
                    signature = null;
                    Logger.e(TAG, "Cannot decrypt private key");
                }
            } else {
                signature = null;
                Logger.e(TAG, "Cannot find private key");
            }
        }
        return signature;
    }

    public String getAnalyserType() {
        return analyserType;
    }

    public String getAppExtra() {
        return appExtra;
    }

    /**
     * Signs the challenge followed by 32 fresh random salt bytes, and sends the salt alongside. A
     * 16-byte challenge gives a 48-byte buffer with the salt at offset 16. If challenge is unset,
     * the exception is logged and the map comes back empty. If signing returns null, only PC-Salt
     * is present.
     */
    HashMap<String, String> getAuthHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        try {
            byte[] salt = new byte[32];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);

            byte[] dataToSign = new byte[challenge.length + salt.length];

            System.arraycopy(challenge, 0, dataToSign, 0, challenge.length);
            System.arraycopy(salt, 0, dataToSign, challenge.length, salt.length);

            headers.put("PC-Salt", Base64.encodeToString(salt, Base64.NO_WRAP));
            headers.put("PC-Signature", Base64.encodeToString(generateSignature(dataToSign), Base64.NO_WRAP));
        } catch (Exception e) {
            Logger.e(TAG, "Cannot construct headers", e);
        }
        return headers;
    }

    /**
     * Signs the payload itself with no salt and labels it with the source's enum name, e.g.
     * PHOTO_SELFIE. If signing returns null, the map holds only PC-Source-Type.
     */
    HashMap<String, String> getAuthHeadersForData(byte[] data, MediaSourceType type) {
        HashMap<String, String> headers = new HashMap<>();
        try {
            headers.put("PC-Source-Type", type.name());
            headers.put("PC-Signature", Base64.encodeToString(generateSignature(data), Base64.NO_WRAP));
        } catch (Exception e) {
            Logger.e(TAG, "Cannot construct headers", e);
        }
        return headers;
    }

    public String getPcKycConnectorUrl() {
        return pcKycConnectorUrl;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public List<MediaSourceType> getRequiredSources() {
        return requiredSources;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionStatus getStatus() {
        return sessionStatus;
    }

    public String getSystemId() {
        return systemId;
    }

    /**
     * Writes the active mode's key fields and puts null for the other mode's, which org.json
     * drops, so importFromJSON sees them as absent. Returns null if any step throws.
     */
    String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // Sources are stored by enum name, so renaming a MediaSourceType constant makes saved
            // sessions fail to restore.
            for (MediaSourceType source : requiredSources)
                jsonArray.put(source.name());
            jsonObject.put("session_id", sessionId);
            jsonObject.put("session_UUID", sessionUUID);

            if (systemId != null)
                jsonObject.put("system_id", systemId);

            jsonObject.put("required_sources", jsonArray);
            jsonObject.put("session_status", sessionStatus.code);
            jsonObject.put("analyser_type", analyserType);
            jsonObject.put("pc_kyc_connector_url", pcKycConnectorUrl);
            jsonObject.put("app_extra", appExtra);

            if (keyAlias != null) {
                jsonObject.put("key_alias", keyAlias);
                jsonObject.put("public_key", null);
                jsonObject.put("private_key_checksum", null);
                jsonObject.put("encrypted_private_key", null);
            } else {
                jsonObject.put("key_alias", null);
                jsonObject.put("public_key", Base64.encodeToString(publicKey, Base64.NO_WRAP));
                jsonObject.put("private_key_checksum", privateKeyChecksum);
                jsonObject.put("encrypted_private_key", Base64.encodeToString(encryptedPrivateKey, Base64.NO_WRAP));
            }

            return jsonObject.toString();
        } catch (Exception e) {
            Logger.e(TAG, "Got exception while storing the session", e);
        }
        return null;
    }
    public enum MediaSourceType {
        VIDEO_LIVENESS_SMILE,
        VIDEO_LIVENESS_SCAN,
        PHOTO_SELFIE,
        PHOTO_PASSPORT_PAGE_2,
        PHOTO_PASSPORT_PAGE_3,
        PHOTO_PASSPORT_PAGES_2_3
    }

    /**
     * Each code is the number toJSON persists and importFromJSON matches. Codes must therefore
     * stay unique and unchanged for stored sessions to restore their status.
     */
    public enum SessionStatus {
        UNDEFINED(0),
        CREATED(1),
        READY_TO_CHECK(2),
        ANALYSING(3),
        ANALYSING_BIOMETRY(4),
        BIOMETRY_ANALYSIS_FAILED(5),
        BIOMETRY_ANALYSIS_SUCCESS(6),
        OCR_IN_PROGRESS(7),
        OCR_FAILED(8),
        OCR_SUCCESS(9),
        OCR_APPROVED_BY_USER(10),
        OCR_REJECTED_BY_USER(11),
        REQUESTING_VERIFIER(12),
        VERIFYING_OCR_RESULTS(13),
        VERIFICATION_DECLINED_BY_USER(14),
        VERIFICATION_FAILED(15),
        VERIFICATION_SUCCESS(16),
        ANALYSED_SUCCESSFULLY(17),
        ANALYSIS_FAILED(18),
        WAITING_FOR_APPROVE(19),
        APPROVED(20),
        DECLINED(21),
        PCKEY_READY(22),
        PCKEY_RETRIEVING_FAILED(23),
        FINISHED(24);

        int code;

        SessionStatus(int code) {
            this.code = code;
        }
    }

    public enum Verifier {
        ASTRAL_PLATFORM,
        SBER_ID,
        ESIA,
        FNS
    }

    public enum VerifierStatus {
        CREDS_REQUESTED,
        AUTH_CODE_RECEIVED,
        TOKEN_RECEIVED,
        VERIFICATION_STARTED,
        VERIFICATION_POSTPONED,
        VERIFICATION_SUCCESS,
        VERIFICATION_FAILED
    }

    /**
     * Public read-only view of detailed status. Same-package code fills its package-private
     * fields, and the getters return the stored maps themselves.
     */
    public static class ExtendedSessionStatus {

        Map<String, Object> appExtra;
        Map<String, Object> deviceInfo;
        String pcSystemId;
        SessionStatus sessionStatus;
        String createdAt;
        String updatedAt;
        Map<String, Object> analysesResults;
        Verifier verifier;
        VerifierStatus verifierStatus;

        ExtendedSessionStatus() {
        }

        public Map<String, Object> getAnalysesResults() {
            return analysesResults;
        }

        public Map<String, Object> getAppExtra() {
            return appExtra;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public Map<String, Object> getDeviceInfo() {
            return deviceInfo;
        }

        public String getPcSystemId() {
            return pcSystemId;
        }

        public SessionStatus getSessionStatus() {
            return sessionStatus;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public Verifier getVerifier() {
            return verifier;
        }

        public VerifierStatus getVerifierStatus() {
            return verifierStatus;
        }

        @Override
        public String toString() {
            return "ExtendedSessionStatus{" +
                    "sessionStatus=" + sessionStatus +
                    ", deviceInfo='" + deviceInfo +
                    "', analysisResults='" + analysesResults +
                    "', appExtra='" + appExtra +
                    "', pcSystemId='" + pcSystemId +
                    "', createdAt=" + createdAt +
                    ", updatedAt=" + updatedAt +
                    '}';
        }
    }
}
