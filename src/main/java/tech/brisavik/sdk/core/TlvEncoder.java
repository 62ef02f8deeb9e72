/*
 * Builds binary payloads as sequences of tag-length-value records, most of them a one-byte tag, a
 * four-byte big-endian length and the raw bytes. The per-field encoders wrap encodeTlv with a
 * fixed tag and log the result. The build methods encode identity, key, device or transaction
 * fields plus a timestamp in a fixed order. They join the records by converting each one to hex,
 * concatenating the strings and decoding them back to bytes.
 */
package tech.brisavik.sdk.core;

import java.nio.ByteBuffer;

class TlvEncoder {

    /**
     * Returns null for null data. ByteBuffer writes the int big-endian, so 3 data bytes under tag
     * T give [T, 00, 00, 00, 03, d0, d1, d2], eight bytes in all; an empty array gives just the
     * five header bytes.
     */
    private static byte[] encodeTlv(byte tag, byte[] data) {
        if (data == null)
            return null;
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(data.length);
        byte[] byteLength = bb.array();
        byte[] tlv = new byte[data.length + 1 + 4];
        tlv[0] = tag;
        tlv[1] = byteLength[0];
        tlv[2] = byteLength[1];
        tlv[3] = byteLength[2];
        tlv[4] = byteLength[3];
        for (int i = 0; i < data.length; i++) {
            tlv[i + 5] = data[i];
        }
        return tlv;
    }

    /**
     * Logs the whole record as hex with its length at info level, or an error naming the field
     * when the encoder returned null.
     */
    private static void logTlv(String field, byte[] tlv) {
        if (tlv != null) {
            PcLogger.info("TLV", String.format("=== TLV for tag %s (%s): %s", field, tlv.length, ByteConverter.byteToHex(tlv, true)));
        } else {
            PcLogger.error("TLV", "byte array is null for " + field);
        }
    }

    /**
     * Record order is system id, user id, public key, timestamp; String.getBytes uses the platform
     * default charset for the text fields.
     */
    protected static byte[] buildRegistrationPayload(PCUser user, String publicKey, long timestamp) {
        return ByteConverter.hexStr2Bytes(
                ByteConverter.byteToHex(TlvEncoder.encodeSystemId(user.getSystemId().getBytes())) +
                        ByteConverter.byteToHex(TlvEncoder.encodeUserId(user.getUserId().getBytes())) +
                        ByteConverter.byteToHex(TlvEncoder.encodePublicKey(publicKey.getBytes())) +
                        ByteConverter.byteToHex(TlvEncoder.encodeTimestamp(ByteConverter.longToBytes(timestamp)))
        );
    }

    protected static byte[] encodeDeviceId(byte[] data) {
        byte[] tlv = encodeTlv((byte) 0x18, data);
        logTlv("DeviceId", tlv);
        return tlv;
    }

    protected static byte[] encodePublicKey(byte[] data) {
        byte[] tlv = encodeTlv((byte) 0x21, data);
        logTlv("PublicKey", tlv);
        return tlv;
    }

    /**
     * Same layout as the registration payload, with the fingerprint record in place of the public
     * key.
     */
    protected static byte[] buildFingerPrintPayload(PCUser user, String fingerPrint, long timestamp) {
        return ByteConverter.hexStr2Bytes(
                ByteConverter.byteToHex(TlvEncoder.encodeSystemId(user.getSystemId().getBytes())) +
                        ByteConverter.byteToHex(TlvEncoder.encodeUserId(user.getUserId().getBytes())) +
                        ByteConverter.byteToHex(TlvEncoder.encodeFingerPrint(fingerPrint.getBytes())) +
                        ByteConverter.byteToHex(TlvEncoder.encodeTimestamp(ByteConverter.longToBytes(timestamp)))
        );
    }

    /**
     * Holds only two records: the transaction id and the timestamp.
     */
    protected static byte[] buildTransactionIdPayload(String transactionId, long timestamp) {
        return ByteConverter.hexStr2Bytes(
                ByteConverter.byteToHex(TlvEncoder.encodeTransactionId(transactionId.getBytes())) +
                        ByteConverter.byteToHex(TlvEncoder.encodeTimestamp(ByteConverter.longToBytes(timestamp)))
        );
    }

    protected static byte[] encodeTransactionId(byte[] data) {
        byte[] tlv = encodeTlv((byte) 0x15, data);
        logTlv("TransactionId", tlv);
        return tlv;
    }

    /**
     * Here the first byte is always 0x11 and the four bytes after it hold the tag argument in
     * big-endian form rather than the data length; data follows unchanged from offset 5.
     */
    protected static byte[] encodeTransactionData(int tag, byte[] data) {
        if (data == null)
            return null;
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(tag);
        byte[] byteLength = bb.array();
        byte[] transaction_data = new byte[data.length + 1 + 4];
        transaction_data[0] = 0x11;
        transaction_data[1] = byteLength[0];
        transaction_data[2] = byteLength[1];
        transaction_data[3] = byteLength[2];
        transaction_data[4] = byteLength[3];
        // Skips the copy for empty data, leaving a five-byte record with only the header.
        if (data.length > 0)
            System.arraycopy(data, 0, transaction_data, 5, data.length);
        logTlv("TransactionData", transaction_data);
        return transaction_data;
    }

    /**
     * transactionIds is comma-separated, giving one status record per entry, in order, between the
     * user id and timestamp records; "a,b" yields user id, status(a), status(b), timestamp.
     * String.split drops trailing empty strings, so "a,b," gives the same result, while ",a" keeps
     * an empty first id that becomes a five-byte record.
     */
    protected static byte[] buildTransactionStatusPayload(PCUser user, String transactionIds, long timestamp) {
        StringBuilder sb = new StringBuilder();
        sb.append(ByteConverter.byteToHex(TlvEncoder.encodeUserId(user.getUserId().getBytes())));
        String[] ids = transactionIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            sb.append(ByteConverter.byteToHex(TlvEncoder.encodeTransactionStatus(ids[i].getBytes())));
        }
        sb.append(ByteConverter.byteToHex(TlvEncoder.encodeTimestamp(ByteConverter.longToBytes(timestamp))));
        return ByteConverter.hexStr2Bytes(sb.toString());
    }

    protected static byte[] encodeTransactionStatus(byte[] data) {
        byte[] tlv = encodeTlv((byte) 0x19, data);
        logTlv("TransactionStatus", tlv);
        return tlv;
    }


    protected static byte[] encodeUserId(byte[] data) {
        byte[] tlv = encodeTlv((byte) 0x12, data);
        logTlv("UserId", tlv);
        return tlv;
    }

    protected static byte[] encodeSystemId(byte[] data) {
        byte[] tlv = encodeTlv((byte) 0x16, data);
        logTlv("SystemId", tlv);
        return tlv;
    }

    protected static byte[] encodeFingerPrint(byte[] data) {
        byte[] tlv = encodeTlv((byte) 0x13, data);
        logTlv("FingerPrint", tlv);
        return tlv;
    }

    protected static byte[] encodeTimestamp(byte[] data) {
        byte[] tlv = encodeTlv((byte) 0x14, data);
        logTlv("T", tlv);
        return tlv;
    }

    protected static byte[] encodeSnippetData(byte[] data) {
        byte[] tlv = encodeTlv((byte) 0x23, data);
        logTlv("SnippetData", tlv);
        return tlv;
    }

    protected static byte[] encodeDeviceType(byte[] data) {
        byte[] tlv = encodeTlv((byte) 0x17, data);
        logTlv("DeviceType", tlv);
        return tlv;
    }

    protected static byte[] buildPushRegistrationPayload(PCUser user,
                                                         PCPushServiceType pushServiceType,
                                                         String deviceId, long timestamp) {
        // A null push service type falls back to Firebase, whose platform string then fills the
        // device type record.
        if (pushServiceType == null) {
            pushServiceType = PCPushServiceType.Firebase;
        }
        // Record order is system id, user id, device type, device id, timestamp.
        return ByteConverter.hexStr2Bytes(
                ByteConverter.byteToHex(TlvEncoder.encodeSystemId(user.getSystemId().getBytes())) +
                        ByteConverter.byteToHex(TlvEncoder.encodeUserId(user.getUserId().getBytes())) +
                        ByteConverter.byteToHex(TlvEncoder.encodeDeviceType(pushServiceType.platform.getBytes())) +
                        ByteConverter.byteToHex(TlvEncoder.encodeDeviceId(deviceId.getBytes())) +
                        ByteConverter.byteToHex(TlvEncoder.encodeTimestamp(ByteConverter.longToBytes(timestamp)))
        );
    }

}
