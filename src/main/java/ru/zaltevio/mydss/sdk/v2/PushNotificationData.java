/*
 * Carries the push device token handed to registration, optionally wrapped in a security token.
 * The one- and two-argument constructors leave tokenBuilder null, so getDeviceToken returns the
 * raw token. The constructors taking a hash, a device uid and a provider string create an inner
 * SecurityTokenBuilder, and getDeviceToken then returns Base64-encoded JSON built anew on each
 * call. The int providerUid defaults to 2 when not passed and is separate from the string provider
 * uid that goes into the JSON.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Data from the push notification needed to complete user registration
 */
@SuppressWarnings("unused")
public final class PushNotificationData implements Serializable {

    protected final String deviceToken;
    protected final SecurityTokenBuilder tokenBuilder;
    protected final int providerUid;

    public PushNotificationData(String deviceToken) {
        this.deviceToken = deviceToken;
        this.tokenBuilder = null;
        providerUid = 2;
    }

    public String getDeviceToken() {
        if (tokenBuilder != null) {
            // Rebuilt on every call, so it reflects current device info; returns an empty string
            // if building fails.
            return tokenBuilder.buildSecurityToken();
        } else {
            return deviceToken;
        }
    }

    public PushNotificationData(String deviceToken, int givenProviderUid) {
        this.deviceToken = deviceToken;
        this.tokenBuilder = null;
        providerUid = givenProviderUid;
    }

    public PushNotificationData(String deviceToken,
                                String userSecurityHash,
                                String deviceUid,
                                String providerUid) {
        this.deviceToken = deviceToken;
        this.tokenBuilder = new SecurityTokenBuilder(userSecurityHash,
                                                     deviceUid,
                                                     providerUid);
        // The int provider uid is set to 2 here, while the string provider uid goes to the
        // builder.
        this.providerUid = 2;
    }

    public PushNotificationData(String deviceToken,
                                String userSecurityHash,
                                String deviceUid,
                                String providerUid,
                                int givenProviderUid) {
        this.deviceToken = deviceToken;
        this.tokenBuilder = new SecurityTokenBuilder(userSecurityHash,
                                                     deviceUid,
                                                     providerUid);
        this.providerUid = givenProviderUid;
    }

    /**
     * An inner (non-static) class, so it can read the outer deviceToken; serializing it also
     * serializes the enclosing object.
     */
    class SecurityTokenBuilder implements Serializable {

        private final String userSecurityHash;
        private final String deviceUid;
        private final String providerUid;

        private SecurityTokenBuilder(String userSecurityHash,
                                     String deviceUid,
                                     String providerUid) {
            this.userSecurityHash = userSecurityHash;
            this.deviceUid = deviceUid;
            this.providerUid = providerUid;
        }

        String buildSecurityToken() {
            // Stays empty if any step throws, so callers receive "" rather than an exception.
            String result = "";
            try {
                _DeviceInfo deviceInfo = _DeviceInfo.getInstance();
                JSONObject mfaSecurityJsonToken = new JSONObject();
                mfaSecurityJsonToken.put("userSecurityHash", userSecurityHash);
                mfaSecurityJsonToken.put("deviceUid", deviceUid);
                mfaSecurityJsonToken.put("deviceSerialNumber", "");
                // A null token is sent as an empty pushAddress.
                mfaSecurityJsonToken.put("pushAddress", PushNotificationData.this.deviceToken != null ?
                        PushNotificationData.this.deviceToken : "");
                // Device info
                mfaSecurityJsonToken.put("osName", "Android");
                mfaSecurityJsonToken.put("osVersion", deviceInfo.getDevice().getOsVersion());
                mfaSecurityJsonToken.put("deviceModel", deviceInfo.getDevice().getModel());
                // The deviceName key carries the manufacturer string.
                mfaSecurityJsonToken.put("deviceName", deviceInfo.getDevice().getManufacturer());

                // Extra info
                mfaSecurityJsonToken.put("locale", deviceInfo.getDevice().getFullLocale());
                // Raw offset with an ms suffix. For UTC+3 it is 10800000 ms, sent as "10800000ms".
                mfaSecurityJsonToken.put("timeZoneUTCOffset", deviceInfo.getDevice().getTimeZoneUTCOffset() + "ms");
                mfaSecurityJsonToken.put("appVersion", deviceInfo.getApp().getAppVersionName());
                mfaSecurityJsonToken.put("appPackage", deviceInfo.getApp().getPackageName());

                // Provider Uid Info
                mfaSecurityJsonToken.put("providerUid", this.providerUid);

                DssLog.info("PushNotificationData",
                            "Json for MFM Security token built");
                // The JSON text is encoded as UTF-8 bytes and then as Base64, giving a single
                // string for the token.
                result = ByteUtils.encodeBase64(mfaSecurityJsonToken.toString().getBytes(StandardCharsets.UTF_8));

            } catch (Exception e) {
                // Only this message is logged, not the exception itself.
                DssLog.error("PushNotificationData",
                             "Failed to build JSON for MFM token");
            }
            return result;
        }
    }
}
