/*
 * Keeps a byte array in padded encoded form and decodes it on each read. It records the creation
 * time in milliseconds, which setTimestamp can override.
 */
package tech.brisavik.sdk.core;

class EncodedPayload {
    private long timestamp;
    private final byte[] payload;

    public EncodedPayload(byte[] payload) {
        this.payload = CryptoStoreUtils.encodeWithSafePadding(payload);
        setTimestamp(System.currentTimeMillis());
    }

    public byte[] getPayload() {
        return CryptoStoreUtils.decodeWithSafePadding(payload);
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
