/*
 * Holds one key value with its mode flags and a name. Each constructor fills exactly one of the
 * byte, string or file fields and leaves the other two null, so callers must check which getter
 * returns a value.
 */
package tech.brisavik.sdk.core;

import java.io.File;

class KeyPayload {

    private byte[] bytesValue;
    private String stringValue;
    private File fileValue;
    private int mode;
    private String name;

    protected KeyPayload(String key, int flags, String name) {
        this.name = name;
        mode = flags;
        stringValue = key;
    }

    protected KeyPayload(byte[] bytesKey, int flags, String name) {
        this.name = name;
        mode = flags;
        bytesValue = bytesKey;
    }

    protected KeyPayload(File fileKey, int flags, String name) {
        this.name = name;
        mode = flags;
        fileValue = fileKey;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show up here.
     */
    protected byte[] getBytesValue() {
        return bytesValue;
    }
    protected File getFileValue() {
        return fileValue;
    }
    protected String getName() {
        return name;
    }
    protected String getStringValue() {
        return stringValue;
    }
    protected int getMode() {
        return mode;
    }
}
