/*
 * Reads typed fields from org.json objects without throwing. Each reader returns a fixed default
 * (false, 0, 0L or null) when the object is null, the field is absent, the field holds JSON null,
 * or the value cannot be converted, and it logs the reason at debug level. Callers therefore
 * cannot tell an absent field from one that really holds the default value. Where that difference
 * matters, they must check has or isNull themselves.
 */
package ru.zaltevio.mydss.sdk.v2;

import org.json.JSONException;
import org.json.JSONObject;

abstract class JsonUtils {

    /**
     * getBoolean also accepts the strings "true" and "false" in any letter case. Any other value,
     * such as the number 1, fails the conversion and yields false.
     */
    protected static boolean readBoolean(JSONObject object, String fieldName) {
        if (object == null) {
            DssLog.debug("JSONUtils", "Expected JSON object but got null");
            return false;
        } else if (object.has(fieldName)) {
            if (object.isNull(fieldName)) {
                DssLog.debug("JSONUtils", "Parameter " + fieldName + " is null");
                return false;
            } else {
                try {
                    return object.getBoolean(fieldName);
                } catch (JSONException e) {
                    DssLog.debug("JSONUtils", "Failed to read parameter " + fieldName + " as boolean", e);
                    return false;
                }
            }
        } else {
            DssLog.debug("JSONUtils", "Parameter " + fieldName + " is absent");
            return false;
        }
    }

    /**
     * getInt coerces numbers and numeric strings, so 3.9 or "3.9" reads as 3. A value that cannot
     * be converted reads as 0, the same as a real 0.
     */
    protected static int readInt(JSONObject object, String fieldName) {
        if (object == null) {
            DssLog.debug("JSONUtils", "Expected JSON object but got null");
            return 0;
        } else if (object.has(fieldName)) {
            if (object.isNull(fieldName)) {
                DssLog.debug("JSONUtils", "Parameter " + fieldName + " is null");
                return 0;
            } else {
                try {
                    return object.getInt(fieldName);
                } catch (JSONException e) {
                    DssLog.debug("JSONUtils", "Failed to read parameter " + fieldName + " as int", e);
                    return 0;
                }
            }
        } else {
            DssLog.debug("JSONUtils", "Parameter " + fieldName + " is absent");
            return 0;
        }
    }

    /**
     * Only a nested object is returned. An array or a scalar at that key fails getJSONObject and
     * yields null, the same result as an absent field.
     */
    protected static JSONObject readJsonObject(JSONObject object, String fieldName) {
        if (object == null) {
            DssLog.debug("JSONUtils", "Expected JSON object but got null");
            return null;
        } else if (object.has(fieldName)) {
            if (object.isNull(fieldName)) {
                DssLog.debug("JSONUtils", "Parameter " + fieldName + " is null");
                return null;
            } else {
                try {
                    return object.getJSONObject(fieldName);
                } catch (JSONException e) {
                    DssLog.debug("JSONUtils", "Failed to read parameter " + fieldName + " as nested JSONObject", e);
                    return null;
                }
            }
        } else {
            DssLog.debug("JSONUtils", "Parameter " + fieldName + " is absent");
            return null;
        }
    }

    /**
     * Coerces values like readInt but to long, so 0L comes back both for a stored 0 and for any
     * failure.
     */
    protected static long readLong(JSONObject object, String fieldName) {
        if (object == null) {
            DssLog.debug("JSONUtils", "Expected JSON object but got null");
            return 0L;
        } else if (object.has(fieldName)) {
            if (object.isNull(fieldName)) {
                DssLog.debug("JSONUtils", "Parameter " + fieldName + " is null");
                return 0L;
            } else {
                try {
                    return object.getLong(fieldName);
                } catch (JSONException e) {
                    DssLog.debug("JSONUtils", "Failed to read parameter " + fieldName + " as long", e);
                    return 0L;
                }
            }
        } else {
            DssLog.debug("JSONUtils", "Parameter " + fieldName + " is absent");
            return 0L;
        }
    }

    /**
     * getString converts non-string values to their text, so the number 5 reads as "5". Null comes
     * back only for a null object, an absent field, JSON null or a failed read.
     */
    protected static String readString(JSONObject object, String fieldName) {
        if (object == null) {
            DssLog.debug("JSONUtils", "Expected JSON object but got null");
            return null;
        } else if (object.has(fieldName)) {
            if (object.isNull(fieldName)) {
                DssLog.debug("JSONUtils", "Parameter " + fieldName + " is null");
                return null;
            } else {
                try {
                    return object.getString(fieldName);
                } catch (JSONException e) {
                    DssLog.debug("JSONUtils", "Failed to read parameter " + fieldName + " as string", e);
                    return null;
                }
            }
        } else {
            DssLog.debug("JSONUtils", "Parameter " + fieldName + " is absent");
            return null;
        }
    }

}
