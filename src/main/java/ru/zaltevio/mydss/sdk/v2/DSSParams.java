/*
 * Holds the cloud signature service parameters decoded from one JSON response string.
 * importFromAPI parses the text, fills the five top-level fields and then builds a fresh nested
 * KeyProtectionFlags from the keyProtectionFlags object, recording success or failure in the
 * inherited imported flag. The getters expose the parsed values, and equals and hashCode compare
 * the top-level fields together with the nested flags by value.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The class with the cloud signature service parameters.
 * <p>
 * Attributes:
 * <ul>
 * <li>keyProtectionFlags - to get flags for key protection
 *
 * <li>selfRegistrationEnabled - to check whether it is possible to
 * register a new user
 *
 * <li>externalLoginRequired - to find out whether an external login is required
 *
 * <li>keyActivationRequired - to find out whether the key has to be activated
 *
 * <li>activationCodeLength - the length of the activation code.
 * </ul>
 */
public final class DSSParams extends ApiImportable implements Serializable {
    protected int activationCodeLength;
    protected boolean externalLoginRequired;
    /**
     * Starts as an all-default instance, so getKeyProtectionFlags and equals do not see null
     * before an import; importFromAPI replaces the object rather than changing it.
     */
    protected KeyProtectionFlags keyProtectionFlags = new KeyProtectionFlags();
    protected boolean keyActivationRequired;
    protected boolean selfRegistrationEnabled;

    /**
     * Protected on a final class, so instances are created inside this package; a new object holds
     * defaults (false, 0) until importFromAPI runs.
     */
    protected DSSParams() {
    }

    /**
     * Per-key protection settings read from the nested keyProtectionFlags JSON object;
     * DSSParams.importFromAPI sets its protected fields directly.
     */
    public static class KeyProtectionFlags implements Serializable {
        protected int passwordPolicy;
        protected boolean collectDeviceInfo;
        protected boolean collectEvents;
        protected boolean collectLocation;
        protected boolean collectSimInfo;
        protected boolean denyOSProtection;
        protected boolean fingerprintRequired;
        protected boolean scoringEnabled;
        protected boolean strongKeyProtectionType;

        protected KeyProtectionFlags() {
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            final KeyProtectionFlags that = (KeyProtectionFlags)obj;

            // Compares all nine fields, the same set hashCode passes to Objects.hash, so equal
            // flag objects always hash alike.
            return fingerprintRequired == that.fingerprintRequired &&
                    collectEvents == that.collectEvents &&
                    collectDeviceInfo == that.collectDeviceInfo &&
                    collectSimInfo == that.collectSimInfo &&
                    collectLocation == that.collectLocation &&
                    passwordPolicy == that.passwordPolicy &&
                    denyOSProtection == that.denyOSProtection &&
                    scoringEnabled == that.scoringEnabled &&
                    strongKeyProtectionType == that.strongKeyProtectionType;
        }

        @Override
        public String toString() {
            // Prints only four of the nine fields, so two instances that differ in a collect or
            // scoring flag can print the same text yet compare unequal.
            return "KeyProtectionFlags{" +
                    "fingerprintRequired=" + fingerprintRequired +
                    ", passwordPolicy=" + passwordPolicy +
                    ", denyOSProtection=" + denyOSProtection +
                    ", strongKeyProtectionType=" + strongKeyProtectionType +
                    '}';
        }

        @Override
        public int hashCode() {
            return Objects.hash(fingerprintRequired, collectEvents, collectDeviceInfo, collectSimInfo,
                    collectLocation, passwordPolicy, denyOSProtection, scoringEnabled,
                    strongKeyProtectionType);
        }

        /**
         * The policy for setting a local application password when initializing the user's key
         */
        public int getPasswordPolicy() {
            return passwordPolicy;
        }

        /**
         * Returns whether the OS protection is denied
         */
        public boolean isDenyOSProtection() {
            return denyOSProtection;
        }

        /**
         * Returns whether a fingerprint is required
         */
        public boolean isFingerprintRequired() {
            return fingerprintRequired;
        }

        /**
         * Returns whether the strong key protection type is required
         */
        public boolean isStrongKeyProtectionType() {
            return strongKeyProtectionType;
        }

        /**
         * The deprecated collect and scoring flags are still filled on import and still take part
         * in equals and hashCode.
         */
        @Deprecated
        public boolean isCollectDeviceInfo() {
            return collectDeviceInfo;
        }

        @Deprecated
        public boolean isCollectEvents() {
            return collectEvents;
        }

        @Deprecated
        public boolean isCollectLocation() {
            return collectLocation;
        }

        @Deprecated
        public boolean isCollectSimInfo() {
            return collectSimInfo;
        }

        @Deprecated
        public boolean isScoringEnabled() {
            return scoringEnabled;
        }
    }

    public int getActivationCodeLength() {
        return activationCodeLength;
    }

    public boolean isExternalLoginRequired() {
        return externalLoginRequired;
    }

    public boolean isKeyActivationRequired() {
        return keyActivationRequired;
    }

    public boolean isSelfRegistrationEnabled() {
        return selfRegistrationEnabled;


    }

    @Override
    protected DSSParams importFromAPI(String api) {
        // Returns this in every case, so a caller cannot tell success from the return value;
        // success is recorded only in the inherited imported flag.
        try {
            final JSONObject dssParams = new JSONObject(api);
            // These top-level values are stored before the nested object is checked, so a response
            // without keyProtectionFlags still leaves all five fields set while the import is
            // marked failed.
            selfRegistrationEnabled = JsonUtils.readBoolean(dssParams, "selfRegistrationEnabled");
            externalLoginRequired = JsonUtils.readBoolean(dssParams, "externalLoginRequired");
            keyActivationRequired = JsonUtils.readBoolean(dssParams, "keyActivationRequired");
            activationCodeLength = JsonUtils.readInt(dssParams, "activationCodeLength");
            // A new instance is built instead of reusing the old one, so a flags object a caller
            // got earlier from getKeyProtectionFlags keeps its previous values, and a missing
            // nested object leaves all-default flags.
            keyProtectionFlags = new KeyProtectionFlags();
            final JSONObject kpf = JsonUtils.readJsonObject(dssParams, "keyProtectionFlags");
            if (kpf != null) {
                keyProtectionFlags.collectDeviceInfo = JsonUtils.readBoolean(kpf, "collectDeviceInfo");
                keyProtectionFlags.collectEvents = JsonUtils.readBoolean(kpf, "collectEvents");
                keyProtectionFlags.collectLocation = JsonUtils.readBoolean(kpf, "collectLocation");
                keyProtectionFlags.collectSimInfo = JsonUtils.readBoolean(kpf, "collectSimInfo");
                keyProtectionFlags.denyOSProtection = JsonUtils.readBoolean(kpf, "denyOSProtection");
                keyProtectionFlags.fingerprintRequired = JsonUtils.readBoolean(kpf, "fingerprintRequired");
                keyProtectionFlags.passwordPolicy = JsonUtils.readInt(kpf, "passwordPolicy");
                keyProtectionFlags.scoringEnabled = JsonUtils.readBoolean(kpf, "scoringEnabled");
                keyProtectionFlags.strongKeyProtectionType = JsonUtils.readBoolean(kpf, "strongKeyProtectionType");
            } else {
                // A missing nested object counts as a failed import even though the top-level
                // fields were read.
                DssLog.warning(getClass().getSimpleName(), "Missing key protection flags");
                imported = false;
                return this;
            }
            imported = true;
            return this;
        } catch (Exception e) {
            // Any parse error lands here, including malformed JSON rejected by the JSONObject
            // constructor; fields assigned before the failure keep their new values, so a partial
            // import is possible.
            DssLog.error(getClass().getSimpleName(), "Failed to import DSSParams", e);
            imported = false;
            return this;
        }
    }

    @Override
    public String toString() {
        return "DSSParams{" +
                "selfRegistrationEnabled=" + selfRegistrationEnabled +
                ", externalLoginRequired=" + externalLoginRequired +
                ", keyActivationRequired=" + keyActivationRequired +
                ", keyProtectionFlags=" + keyProtectionFlags +
                ", activationCodeLength=" + activationCodeLength +
                '}';
    }

    /**
     * Returns the key protection flags
     *
     * @return The key protection flags of the cloud signature service
     */
    public KeyProtectionFlags getKeyProtectionFlags() {
        return keyProtectionFlags;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        // Requires an exact class match; because DSSParams is final this behaves the same as
        // comparing getClass().
        if (obj == null || DSSParams.class != obj.getClass()) return false;

        final DSSParams that = (DSSParams)obj;

        return selfRegistrationEnabled == that.selfRegistrationEnabled &&
                externalLoginRequired == that.externalLoginRequired &&
                keyActivationRequired == that.keyActivationRequired &&
                activationCodeLength == that.activationCodeLength &&
                keyProtectionFlags.equals(that.keyProtectionFlags);
    }

    @Override
    public int hashCode() {
        // Objects.hash calls the nested flags' own hashCode, which keeps this hash consistent with
        // equals.
        return Objects.hash(selfRegistrationEnabled, externalLoginRequired, keyActivationRequired,
                keyProtectionFlags, activationCodeLength);
    }
}
