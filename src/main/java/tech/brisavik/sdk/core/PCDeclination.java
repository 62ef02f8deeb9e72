package tech.brisavik.sdk.core;

import java.io.Serializable;

/**
 * A declined transaction: the decline code (HMAC over the transaction data and the reason), its
 * decimal short form and the reason. Serializable like {@link PCConfirmation}.
 */
public class PCDeclination implements Serializable {

    String fullCode;
    String shortCode;
    String reason;
    long timeStamp;

    PCDeclination() {}

    /**
     * The timestamp is stored as given, and no getter here exposes it or the short code.
     */
    protected PCDeclination(String fullCode, String shortCode, String reason, long timestamp) {
        this.fullCode = fullCode;
        this.shortCode = shortCode;
        this.reason = reason;
        this.timeStamp = timestamp;
    }

    /**
     * The full decline code (the HMAC), not its decimal short form.
     */
    public String getDeclineCode() {
        return fullCode;
    }

    public String getDeclineReason() {
        return reason;
    }
}
