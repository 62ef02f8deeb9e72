/*
 * Builds a PCUser from a JSON object by copying scalar fields, the external auth method list, code
 * intervals from system_settings, an optional credentials salt and the delayed flag into a
 * builder. The presence of key_content then decides between an activated user with imported raw
 * keys and a non-activated one carrying encrypted key material. Any exception during parsing is
 * logged and turns the result into null.
 */
package tech.brisavik.sdk.core;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.core.PCUser.ActivationState;
import tech.brisavik.sdk.core.PCUser.Builder;
import tech.brisavik.sdk.core.PCUser.ExtendedAuthMethods;

class PCUserJsonImporter implements UserLookup {

    @Override
    public PCUser findUser(String input) {
        PCUser user = null;
        if (input == null || input.isEmpty()) {
            return user;
        }
        try {
            PcLogger.debug("PCUserImportFromJSONv3", "Importing user from json");
            JSONObject json = new JSONObject(input);
            int pcKeyVersion = SdkUtils.getIntOrZero(json, "pc_key_version");
            int keyFlags = SdkUtils.getIntOrZero(json, "key_flags");

            Builder builder = new Builder();
            builder.setSystemId(SdkUtils.optStringOrNull(json, "system_id"));
            builder.setSystemName(SdkUtils.optStringOrNull(json, "system_name"));
            builder.setSuggestedUserName(SdkUtils.optStringOrNull(json, "user_name"));
            builder.setUserId(SdkUtils.optStringOrNull(json, "user_id"));
            builder.setPcExternalUrl(SdkUtils.optStringOrNull(json, "pc_external_url"));
            // The pc_key_version value is what feeds the activation attempts field.
            builder.setActivationAttempts(pcKeyVersion);
            builder.setKeyIndex(SdkUtils.getIntOrZero(json, "key_index"));
            builder.setApiVersion(SdkUtils.getIntOrZero(json, "pc_api_version"));
            builder.setFlags(keyFlags);
            builder.setExpirationDate(SdkUtils.optStringOrNull(json, "expiration_timestamp"));

            if (json.has("ext_auth_available_methods") && !json.isNull("ext_auth_available_methods")) {
                JSONArray methodsJsonArray = json.getJSONArray("ext_auth_available_methods");
                // The array keeps the JSON length, so a code that fromCode does not recognise
                // leaves a null at its index rather than shortening the array.
                ExtendedAuthMethods[] methodsArray = new ExtendedAuthMethods[methodsJsonArray.length()];
                for (int methodIndex = 0; methodIndex < methodsJsonArray.length(); methodIndex++) {
                    ExtendedAuthMethods method = ExtendedAuthMethods.fromCode(methodsJsonArray.getString(methodIndex));
                    if (method != null) {
                        methodsArray[methodIndex] = method;
                    }
                }
                builder.extAuthAvailableMethods(methodsArray);
            }

            if (json.has("system_settings") && !json.isNull("system_settings")) {
                JSONObject systemSettings = json.getJSONObject("system_settings");
                if (systemSettings.has("auth_code_time_sampling_interval")) {
                    // getInt throws when the value is not a number, which ends the whole import
                    // with null through the outer catch.
                    builder.setAuthCodeInterval(systemSettings.getInt("auth_code_time_sampling_interval"));
                }

                if (systemSettings.has("confirm_code_time_sampling_interval")) {
                    builder.setSignCodeInterval(systemSettings.getInt("confirm_code_time_sampling_interval"));
                }
            }

            // The salt is read only when StatusFlags.isBit16 accepts the key flags, and a failure
            // here returns null straight away instead of reaching the outer catch.
            if (StatusFlags.isBit16(keyFlags) && json.has("credentials_salt") && !json.isNull("credentials_salt")) {
                try {
                    builder.credentialsSalt(json.getString("credentials_salt"));
                } catch (Exception e) {
                    PcLogger.error("PCUserImportFromJSONv3", "Failed to parse credentials salt", e);
                    return null;
                }
            }

            if (json.has("is_delayed") && !json.isNull("is_delayed")) {
                builder.isDelayed(json.getBoolean("is_delayed"));
            }

            // A fresh random UUID is used, so importing the same JSON twice gives users with
            // different handle salts.
            builder.setHandleSalt(UUID.randomUUID().toString());
            if (json.has("key_content")) {
                builder.setActivationState(ActivationState.ACTIVATED);
                // The user is built before importRawKeys because the raw keys are loaded into the
                // built user, not into the builder.
                user = builder.build();
                byte[] keyContent = ByteConverter.base64ToByte(SdkUtils.optStringOrNull(json, "key_content").trim());
                user.importRawKeys(keyContent);
            } else {
                // Without key_content the encrypted key material is set on the builder before
                // build, and no keys are imported.
                builder.setActivationState(ActivationState.NOT_ACTIVATED);
                byte[] keyMaterial = ByteConverter.base64ToByte(SdkUtils.optStringOrNull(json, "encrypted_key_content"));
                builder.setKeyMaterial(keyMaterial);
                user = builder.build();
            }
        } catch (Exception e) {
            PcLogger.error("PCUserImportFromJSONv3", "Failed to import PCUser", e);
            user = null;
        }

        return user;
    }
}
