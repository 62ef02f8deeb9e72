package ru.zaltevio.mydss.sdk.v2;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Key initialization QR-code; isCorrect tells whether the JSON constructor parsed it.
 */
public final class DSSQRCodeKinit implements DSSQRCode, Serializable {
    protected QRContentState content;
    protected String kid;
    protected boolean parsed;
    protected String serviceUrl;
    protected String uid;
    /**
     * Set only by the protected constructor; the JSON constructor leaves it false.
     */
    protected boolean weakness;

    protected DSSQRCodeKinit(final String kid, final String uid, final String serviceUrl,
                             final boolean weakness, final QRContentState content) {
        this.kid = kid;
        this.uid = uid;
        this.serviceUrl = serviceUrl;
        this.weakness = weakness;
        this.content = content;
    }

    public boolean isActivated() {
        return content == QRContentState.activated;
    }

    /**
     * Parses the key initialization QR-code
     *
     * @param json - The QR-code data
     */
    public DSSQRCodeKinit(final String json) {
        // Any missing field or failed decode or key import drops to the catch, leaving the fields
        // read so far set and parsed false.
        try {
            final JSONObject data = new JSONObject(json).getJSONObject("data");

            kid = data.getString("kid");
            uid = data.getString("uid");
            serviceUrl = data.getString("service_url");
            final byte[] keyContent = ByteUtils.decodeBase64(data.getString("key_content"));
            if (data.getBoolean("activation_required")) {
                content = QRContentState.notActivated;
                // The enum constants are shared, so this writes to the single notActivated
                // instance that every code parsed in this process uses.
                content.data = keyContent;
            } else {
                content = QRContentState.activated;
                // Imports the key at parse time with a fixed password, so an activated code
                // already carries its import result.
                final DSSUser.ImportResult res = DSSUser.importEncryptedKey(keyContent, "11111111", kid);
                // Also stored on the shared activated constant; a later parse replaces it for
                // every holder.
                content.init = res;
            }

            parsed = true;
        } catch (Exception e) {
            DssLog.error("DSSQRCodeKinit", "Cannot parse DSSQRCodeKinit from JSON", e);
            parsed = false;
        }
    }

    public QRContentState getContent() {
        return content;
    }

    /**
     * Returns the ID of the user's secret
     *
     * @return User secret ID
     */
    public String getKid() {
        return kid;
    }

    /**
     * Returns the URL of the cloud signature service
     *
     * @return Service URL
     */
    public String getServiceURL() {
        return serviceUrl;
    }

    /**
     * Returns the user ID
     *
     * @return User ID
     */
    public String getUid() {
        return uid;
    }

    /**
     * Returns the weakness flag
     *
     * @return the weakness property
     */
    public boolean getWeakness() {
        return weakness;
    }

    /**
     * To find out if the QR-code is correct
     *
     * @return True if the QR-code is correct, otherwise false
     */
    @Override
    public boolean isCorrect() {
        return parsed;
    }

    /**
     * Each state carries data for only one case: the getters return null for the other state,
     * whatever is stored.
     */
    public enum QRContentState {
        activated, notActivated;

        protected byte[] data;
        protected DSSUser.ImportResult init;

        public byte[] getData() {
            switch (this) {
                case notActivated:
                    return data;
                case activated:
                default:
                    return null;
            }
        }

        public DSSUser.ImportResult getInit() {
            switch (this) {
                case activated:
                    return init;
                case notActivated:
                default:
                    return null;
            }
        }
    }
}
