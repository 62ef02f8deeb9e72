/*
 * Holds a challenge record that readFromJson fills from a JSON object: user and system ids, key
 * flags, the challenge text and an expiration timestamp, each stored through its setter. Only the
 * challenge has a getter here.
 */
package tech.brisavik.sdk.core;

import org.json.JSONObject;

class ChallengeInfo {
    private String userId;
    private String systemId;
    private int keyFlags;
    private String challenge;
    private String expirationTimestamp;

    /**
     * Every field is set on each call, so reading a second object replaces all earlier values and
     * does not merge them.
     */
    protected void readFromJson(JSONObject json) {
        setUserId(SdkUtils.optStringOrNull(json, "user_id"));
        setSystemId(SdkUtils.optStringOrNull(json, "system_id"));
        setKeyFlags(SdkUtils.getIntOrZero(json, "key_flags"));
        setChallenge(SdkUtils.optStringOrNull(json, "challenge"));
        setExpirationTimestamp(SdkUtils.optStringOrNull(json, "expiration_timestamp"));
    }

    protected String getChallenge() {
        return challenge;
    }

    protected void setKeyFlags(int keyFlags) {
        this.keyFlags = keyFlags;
    }

    protected void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    protected void setExpirationTimestamp(String expirationTimestamp) {
        this.expirationTimestamp = expirationTimestamp;
    }

    protected void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    protected void setUserId(String userId) {
        this.userId = userId;
    }
}
