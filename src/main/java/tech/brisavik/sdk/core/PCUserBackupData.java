package tech.brisavik.sdk.core;

import org.json.JSONObject;

/**
 * Container class for backup data for user.
 */
public class PCUserBackupData {
    private String userName;
    private String userId;
    private String systemId;
    private long creationTimeMillis;
    private String deviceName;
    private String externalUrl;
    private String encodedCodeword;

    /**
     * Creates backup data instance from json.
     * @param value - json to parse
     * @return pcUserBackupData if parsing succeeded, null otherwise
     */
    public static PCUserBackupData fromJson(String value){
        try{
            JSONObject jsonObject = new JSONObject(value);

            PCUserBackupData backupData = new PCUserBackupData();
            backupData.setUserId(jsonObject.getString("user_id"));
            backupData.setSystemId(jsonObject.getString("system_id"));
            backupData.setUserName(jsonObject.isNull("user_name") ? null : jsonObject.getString("user_name"));
            backupData.setExternalUrl(jsonObject.getString("external_url"));
            backupData.setEncodedCodeword(jsonObject.getString("encoded_codeword"));
            backupData.setCreationTimeMillis(jsonObject.getLong("creation_time"));
            backupData.setDeviceName(jsonObject.getString("device_name"));

            return backupData;
        } catch (Exception e){
            PcLogger.error("PCUserBackupData", "Parsing backup data from json failed", e);
        }

        return null;
    }

    /**
     * Returns json string from this instance contents.
     * @return json string, null if creating it failed
     */
    public String toJson(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", userId);
            jsonObject.put("system_id", systemId);
            jsonObject.put("user_name", userName);
            jsonObject.put("external_url", externalUrl);
            jsonObject.put("encoded_codeword", encodedCodeword);
            jsonObject.put("creation_time", creationTimeMillis);
            jsonObject.put("device_name", deviceName);

            return jsonObject.toString();
        } catch (Exception e){
            PcLogger.error("PCUserBackupData", "Creating json failed", e);
        }

        return null;
    }

    @Override
    public String toString() {
        return "PCUserBackupData{" +
                "pcUserId='" + userId + '\'' +
                ", pcUserName='" + userName + '\'' +
                ", creationTimeMillis=" + creationTimeMillis +
                ", deviceName='" + deviceName + '\'' +
                '}';
    }

    protected void setCreationTimeMillis(long creationTimeMillis) {
        this.creationTimeMillis = creationTimeMillis;
    }

    protected void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * @return time when backup was created
     */
    public long getCreationTimeMillis() {
        return creationTimeMillis;
    }

    /**
     * @return name of device that was used to create backup
     */
    public String getDeviceName() {
        return deviceName;
    }

    public String getEncodedCodeword() {
        return encodedCodeword;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    /**
     * @return user's system id
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * @return user's user id
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return user name set for the user
     */
    public String getUserName() {
        return userName;
    }

    public void setEncodedCodeword(String encodedCodeword) {
        this.encodedCodeword = encodedCodeword;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
