package tech.brisavik.sdk.core;

import java.io.Serializable;

/**
 * Serializable, so renaming or retyping fields breaks previously serialized instances.
 */
public class PCConfirmation implements Serializable {

    String signature;
    String confirmCode;
    String shortConfirmCode;
    long timeStamp;

    PCConfirmation() {}

    /**
     * The timestamp's unit is whatever the caller supplies; it is not converted here.
     */
    protected PCConfirmation(String signature, String code, String shortCode, long timestamp) {
        this.signature = signature;
        this.confirmCode = code;
        this.shortConfirmCode = shortCode;
        this.timeStamp = timestamp;
    }

    /**
     * Returns the confirm code
     * @return Confirm code text if it exists, else null
     */
    public String getConfirmCode() {
        return confirmCode;
    }

    /**
     * Returns the short confirm code
     *
     * @return Short confirm code text if it exists, else null
     */
    public String getShortConfirmCode() {
        return shortConfirmCode;
    }

    /**
     * Returns the signature
     * @return Signature
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Returns the confirmation timestamp
     * @return Confirmation timestamp
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
