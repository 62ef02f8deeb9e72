/*
 * Gson request model for session creation. SerializedName maps each field to its snake_case JSON
 * key, and with Gson's defaults, null fields such as absent push data are left out of the body.
 */
package tech.brisavik.kyc;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

class KYCRequest {
    static class SessionRequest {
        @SerializedName("system_id")
        String systemId;
        @SerializedName("push_address")
        PushData pushData;
        @SerializedName("public_key")
        String publicKey;
        @SerializedName("device_info")
        JsonObject deviceInfo;
        @SerializedName("app_extra")
        JsonObject appExtra;

        static class PushData {
            @SerializedName("device_push_id")
            String pushToken;
            @SerializedName("device_type")
            String deviceType;
            @SerializedName("app_id")
            String appId;
        }
    }
}
