package ru.zaltevio.mydss.sdk.v2;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class DSSQRCodeNewDevice implements DSSQRCode {
    private String kid;
    private HashMap printableData;
    private boolean valid;

    /**
     * Parses the QR-code used when adding a new user device
     *
     * @param json - QR-code data
     */
    public DSSQRCodeNewDevice(final String json) {
        // The map is created first so getPrintableData returns an empty map, not null, after a
        // failure.
        try {
            printableData = new HashMap();
            JSONObject rootObj = new JSONObject(json);


            // If data, keys, values or kid is absent, kid stays null and the code is marked
            // invalid below.
            if (rootObj.has("data")) {
                JSONObject dataObj = rootObj.getJSONObject("data");

                if ((dataObj.has("keys")) && (dataObj.has("values"))) {
                    JSONObject keysObj = dataObj.getJSONObject("keys");
                    JSONObject valuesObj = dataObj.getJSONObject("values");

                    if (valuesObj.has("kid")) {
                        kid = valuesObj.getString("kid");

                        Iterator<String> keyIt = keysObj.keys();
                        while (keyIt.hasNext()) {
                            String key = keyIt.next();
                            String keyDescription = keysObj.getString(key);

                            // Keys that have a description but no value are skipped rather than
                            // failing.
                            if (!valuesObj.has(key)) {
                                continue;
                            }

                            // Keyed by description, so two keys with the same description leave
                            // only the last value.
                            printableData.put(keyDescription, valuesObj.getString(key));
                        }

                        // Once kid is present, at least one shown pair is required, or the code is
                        // marked invalid.
                        if (printableData.isEmpty()) {
                            throw new Exception("QR-code contains no data to be shown for user");
                        }
                    }
                }
            }

            if (kid == null) {
                throw new Exception("QR-code contains no kid");
            }

            DssLog.info("DSSQRCodeNewDevice", "QR-code is valid, kid = " + kid);

            valid = true;
        } catch (Exception e) {
            DssLog.error("DSSQRCodeNewDevice", "Cannot parse DSSQRCodeNewDevice from JSON", e);
            valid = false;
        }
    }

    /**
     * Returns the values from the values tag keyed by the printable descriptions of their keys
     * from the keys tag.
     *
     * @return a sub-set of keys and values
     */
    public HashMap<String, String> getPrintableData() {
        return printableData;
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
     * To find out if the QR-code is correct
     *
     * @return True if the QR-code is correct, otherwise false
     */
    @Override
    public boolean isCorrect() {
        return valid;
    }
}
