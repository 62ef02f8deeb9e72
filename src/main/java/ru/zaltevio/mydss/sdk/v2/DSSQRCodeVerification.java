package ru.zaltevio.mydss.sdk.v2;

import org.json.JSONObject;

public final class DSSQRCodeVerification implements DSSQRCode {
    protected String kid;
    protected String nonce;
    protected String seed;
    protected String serviceUrl;
    protected String uid;
    protected boolean valid;

    protected DSSQRCodeVerification(final String kid, final String uid, final String serviceUrl,
                                    final String seed, final String nonce) {
        this.kid = kid;
        this.uid = uid;
        this.serviceUrl = serviceUrl;
        this.seed = seed;
        this.nonce = nonce;
    }

    /**
     * Creates a DSSQRCodeVerification instance of the QR code used for remote verification
     *
     * @param json - QR-code data
     */
    public DSSQRCodeVerification(final String json) {
        try {
            // All five fields are required; the first missing one stops parsing and marks the code
            // invalid.
            final JSONObject data = new JSONObject(json).getJSONObject("data");

            kid = data.getString("kid");
            uid = data.getString("uid");
            serviceUrl = data.getString("service_url");
            seed = data.getString("seed");
            nonce = data.getString("nonce");

            valid = true;
        } catch (Exception e) {
            DssLog.error("DSSQRCodeVerification", "Cannot parse DSSQRCodeVerification from JSON", e);
            valid = false;
        }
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

    /*
     * To find out if the QR-code is correct
     *
     * @return True if the QR-code is correct, otherwise false
     */
    @Override
    public boolean isCorrect() {
        return valid;
    }
}
