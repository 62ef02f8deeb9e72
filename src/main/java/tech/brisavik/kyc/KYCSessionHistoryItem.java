/*
 * Immutable record of one status change: a numeric reason, the session status and a time string.
 * Because the class is final and its constructor is protected, only same-package code can create
 * one.
 */
package tech.brisavik.kyc;

public final class KYCSessionHistoryItem {

    private int reason;
    private KYCSession.SessionStatus status;
    private String time;

    protected KYCSessionHistoryItem(int reason, KYCSession.SessionStatus status, String time) {
        this.reason = reason;
        this.status = status;
        this.time = time;
    }

    public int getReason() {
        return reason;
    }

    public KYCSession.SessionStatus getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }
}
