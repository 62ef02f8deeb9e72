/*
 * Holds a fixed timeout together with a start time. The start time is set to the current system
 * time on construction and can be moved later through the public setter; this class does not
 * compare the two itself.
 */
package ru.zaltevio.mydss.sdk.v2;

/**
 * Define the timestamp paired with the timeout after which it expires
 */
final class ExpiringTimestamp {

    private long timeoutMillis;
    private long timestampMillis;

    protected ExpiringTimestamp(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        setTimestampMillis(System.currentTimeMillis());
    }

    protected long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimestampMillis(long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

    protected long getTimestampMillis() {
        return timestampMillis;
    }
}
