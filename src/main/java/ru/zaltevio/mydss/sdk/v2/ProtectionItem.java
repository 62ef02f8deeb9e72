/*
 * Stores a name, a size and an optional salt as a Serializable value and converts them to and from
 * a JSONObject with "salt" as hex text, "name" and "size". Both toJson and fromJson turn any
 * failure into a logged null instead of an exception. On import, "name" and "size" are required,
 * while a missing or JSON-null "salt" reads back as null.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.io.Serializable;

import org.json.JSONObject;

final class ProtectionItem implements Serializable {
    private String name;
    private int size;
    private byte[] salt;

    /**
     * Used only by fromJson, which fills the fields directly.
     */
    private ProtectionItem() {
    }

    /**
     * Returns null and logs the error if any put or the hex conversion throws.
     */
    protected JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("salt", ByteUtils.toHexString(this.salt));
            json.put("name", this.name);
            json.put("size", this.size);
            return json;
        } catch (Exception e) {
            DssLog.error("ProtectionItem", "Caught exception while getting JSON for protection item", e);
            return null;
        }
    }

    @Override
    public String toString() {
        // Reports only whether a salt is present, never its bytes.
        return "_ProtectionItem{name='" + this.name + '\'' + ", size=" + this.size + ", password saved: " + (this.salt != null) + '}';
    }

    protected ProtectionItem(String name, byte[] salt, int size) {
        this.name = name;
        this.salt = salt;
        this.size = size;
    }

    protected static ProtectionItem fromJson(JSONObject json) {
        if (json == null) {
            DssLog.error("ProtectionItem", "Failed to import protection item from null");
            return null;
        } else {
            try {
                ProtectionItem item = new ProtectionItem();
                // The salt is optional. An absent or JSON-null value leaves it null, which
                // toString shows as "password saved: false".
                if (json.has("salt") && !json.isNull("salt")) {
                    item.salt = ByteUtils.hexToBytes(json.getString("salt"));
                } else {
                    item.salt = null;
                }

                // getString and getInt throw when the key is missing, so an entry without "name"
                // or "size" is rejected and null is returned.
                item.name = json.getString("name");
                item.size = json.getInt("size");
                return item;
            } catch (Exception e) {
                DssLog.error("ProtectionItem", "Failed to import protection item from " + json.toString(), e);
                return null;
            }
        }
    }

    protected String getName() {
        return this.name;
    }

    protected void setSize(int size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected void setSalt(byte[] salt) {
        this.salt = salt;
    }

    /**
     * Returns the stored array itself, so a caller that changes it alters this item.
     */
    protected byte[] getSalt() {
        return this.salt;
    }

    protected int getSize() {
        return this.size;
    }
}
