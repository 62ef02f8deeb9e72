/*
 * Holds scoring settings (log URL, target URL, customer id and label) together with an error
 * status. The status starts as a general error and turns OK once non-null settings are stored.
 * Settings come either from a JSON string through parseSettings, whose result the caller passes to
 * setSettings, or from the gib_sb object of a larger JSON through loadSettings. ScoringSettings
 * can be written back to a JSON string, but neither loading nor writing touches the label.
 */
package tech.brisavik.sdk.core;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCError;

class ScoringConfig implements Serializable {
    private ScoringSettings settings;
    /**
     * Stays a general error until setSettings gets non-null settings. Passing null later clears
     * the settings but leaves the status OK.
     */
    private PCError error = new PCError(PCError.PC_ERROR_GENERAL);

    protected ScoringConfig() {}

    /**
     * Extract scoring settings from JSON data.
     *
     * @param settings - JSON representation
     * @return - scoring settings or null if none could be parsed
     */
    protected static ScoringSettings parseSettings(String settings) {
        // Null and empty input both return null before any JSON parsing is attempted.
        if (settings == null) return null;
        if (settings.isEmpty()) return null;
        ScoringSettings userSettings = new ScoringSettings();
        try {
            userSettings.loadFromJson(new JSONObject(settings));
        } catch (Exception e) {
            return null;
        }

        return userSettings;
    }

    /**
     *
     * @param settings - parsed scoring settings
     */
    protected void setSettings(ScoringSettings settings) {
        this.settings = settings;
        if (this.settings != null) this.error = new PCError(PCError.PC_ERROR_OK);
    }

    /**
     * Load scoring settings from json data and store them
     */
    protected void loadSettings(JSONObject json) {
        try {
            // Without a gib_sb key nothing changes, so earlier settings and the error status stay
            // as they were.
            if (json.has("gib_sb")) {
                ScoringSettings settings = new ScoringSettings();
                settings.loadFromJson(json.getJSONObject("gib_sb"));
                setSettings(settings);
            }
        } catch (JSONException e) {
            // A parse failure is only logged. setSettings is not reached, so the stored settings
            // and error status are unchanged.
            PcLogger.error("ScoringSettings", "Cannot parse scoring settings", e);
        }
    }

    public PCError getError() {
        return error;
    }

    protected ScoringSettings getSettings() {
        return settings;
    }

    /**
     * JSON structure describing scoring settings
     */
    static class ScoringSettings implements Serializable {
        private String logUrl;
        private String label;
        private String targetUrl;
        private String customerId;

        /**
         * The output has only log_url, target_url and customer_id, mirroring the keys that
         * loadFromJson reads.
         */
        protected String toJsonString() {
            JSONObject json = new JSONObject();
            try {
                json.put("log_url", getLogUrl());
                json.put("target_url", getTargetUrl());
                json.put("customer_id", getCustomerId());
            } catch (Exception e) {
                PcLogger.error("ScoringSettings", "Caught exception parsing scoring settings:", e);
            }
            return json.toString();
        }

        protected void loadFromJson(JSONObject json) {
            setLogUrl(SdkUtils.optStringOrNull(json, "log_url"));
            setTargetUrl(SdkUtils.optStringOrNull(json, "target_url"));
            setCustomerId(SdkUtils.optStringOrNull(json, "customer_id"));
        }

        public String getCustomerId() {
            return customerId;
        }

        public void setCustomerId(String customerId) {
            this.customerId = customerId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getLogUrl() {
            return logUrl;
        }

        public void setLogUrl(String logUrl) {
            this.logUrl = logUrl;
        }

        public String getTargetUrl() {
            return targetUrl;
        }

        public void setTargetUrl(String targetUrl) {
            this.targetUrl = targetUrl;
        }

    }
}
