package ru.zaltevio.mydss.sdk.v2;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * <p>
 * Entity, that stands for device that keys and certificates are installed upon.
 * </p>
 *
 * <p>
 * All properties are set once on import from API data. Call
 * {@link DSSDevicesManager#listDevices} again if most recent state is needed.
 * </p>
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class DSSDevice extends ApiImportable implements Serializable {

    protected String alias;
    protected String dssUserId;
    protected String deviceName;
    protected String myDSSKeyId;
    protected long notAfter;
    protected long notBefore;
    protected String profile;
    protected String qrCode;
    protected String qrCodeData;
    protected DSSDeviceStatus status;
    protected boolean nonceRequired;
    protected String userName;

    /**
     * Internal constructor
     */
    protected DSSDevice() {
    }

    @Override
    public String toString() {
        return
                "DSSDevice{" +
                        "DSSUserId='" + dssUserId + '\'' +
                        ", myDSSKeyID='" + myDSSKeyId + '\'' +
                        ", userName='" + userName + '\'' +
                        ", alias='" + alias + '\'' +
                        ", profile='" + profile + '\'' +
                        ", deviceName='" + deviceName + '\'' +
                        ", status=" + status +
                        ", nonceRequired=" + nonceRequired +
                        ", notBefore=" + notBefore +
                        ", notAfter=" + notAfter +
                        ", qrCode='" + qrCode + '\'' +
                        ", qrCodeData='" + qrCodeData + '\'' +
                        '}';
    }

    // Fills this object in place and returns it. Missing required fields leave imported false, and
    // fields read before the failure keep their new values.
    @Override
    protected DSSDevice importFromAPI(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            deviceName = jsonObject.getString("deviceName");
            myDSSKeyId = jsonObject.getString("kid");
            dssUserId = jsonObject.getString("uid");
            notAfter = jsonObject.getLong("notAfter");
            notBefore = jsonObject.getLong("notBefore");
            String statusStr = jsonObject.getString("state");
            try {
                // An unknown state string does not fail the import; status stays null and imported
                // can still be true.
                status = DSSDeviceStatus.valueOf(statusStr);
            } catch (Exception exc) {
                DssLog.warning("DSSDevice", "Failed to import device status, it remains unknown", exc);
            }
            // Optional fields are read through JsonUtils, so their absence does not abort the
            // import the way a missing required field does.
            userName = JsonUtils.readString(jsonObject, "userName");
            alias = JsonUtils.readString(jsonObject,"alias");
            profile = JsonUtils.readString(jsonObject, "profile");
            qrCode = JsonUtils.readString(jsonObject, "qrCode");
            qrCodeData = JsonUtils.readString(jsonObject, "qrCodeData");
            nonceRequired = JsonUtils.readBoolean(jsonObject, "nonceRequired");
            imported = true;
        } catch (Exception exc) {
            DssLog.error("DSSDevice", "Caught exception while trying to import device data", exc);
            imported = false;
        }
        return this;
    }

    /**
     * Getter for property `alias`
     * @return alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Getter for property `dssUserId`
     * @return DSSUserId
     */
    public String getDSSUserId() {
        return dssUserId;
    }

    /**
     * Getter for property `deviceName`
     * @return device name
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Getter for internal ID of device
     * @return device ID
     */
    public String getMyDSSKeyID() {
        return myDSSKeyId;
    }

    /**
     * Getter for not-after field value
     * @return value of not-after field
     */
    public long getNotAfter() {
        return notAfter;
    }

    /**
     * Getter for not-before field value
     * @return value of not-before field
     */
    public long getNotBefore() {
        return notBefore;
    }

    /**
     * Getter for property `profile`
     * @return profile name
     */
    public String getProfile() {
        return profile;
    }

    /**
     * Getter for property `status`
     * @return status of device in form of {@link DSSDeviceStatus} object
     */
    public DSSDeviceStatus getStatus() {
        return status;
    }

    /**
     * Getter for userName property
     * @return User name
     */
    public String getUserName() {
        return userName;
    }

    public boolean isNonceRequired() {
        return nonceRequired;
    }

    // Constant names must match the server's "state" strings exactly, because valueOf is
    // case-sensitive.
    public enum DSSDeviceStatus {
        Created,
        Installed,
        NotVerified,
        ApproveRequired,
        Rejected,
        Active,
        Expired,
        Inactive
    }
}
