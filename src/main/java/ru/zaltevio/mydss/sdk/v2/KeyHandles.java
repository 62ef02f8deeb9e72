/*
 * Keeps a static map from long handle to ExpiringTimestamp, shared by every caller in the process
 * and not synchronized. putHandle adds or replaces entries, and saveHandles stamps all of them
 * with one time. removeExpiredHandles drops every entry whose age has reached
 * _MyDssCore.timeoutMs.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

abstract class KeyHandles {

    private static HashMap handles = new HashMap();

    /**
     * Returns the entry's getTimeoutMillis(), or 0 when the handle is absent. Because hasHandle
     * tests for nonzero, an entry whose value is 0 also counts as absent.
     */
    protected static long getHandleValue(long handle) {
        ExpiringTimestamp timestamp = (ExpiringTimestamp) getHandles().get(handle);
        return timestamp == null ? 0 : timestamp.getTimeoutMillis();
    }

    protected static boolean hasHandle(long handle) {
        return getHandleValue(handle) != 0;
    }

    protected static void removeHandle(long handle) {
        getHandles().remove(handle);
    }

    /**
     * Stamps every stored entry with the same timestamp, which restarts their expiry. Exceptions
     * are logged.
     */
    protected static void saveHandles(long timestamp) {
        try {
            Set keySet = getHandles().keySet();
            for (Object keyID : keySet) {
                ExpiringTimestamp tsHandle = (ExpiringTimestamp) getHandles().get(keyID);
                if (tsHandle != null) {
                    tsHandle.setTimestampMillis(timestamp);
                }
            }

        } catch (Exception e) {
            DssLog.error("HandleHelper", "Cannot save keys", e);
        }
    }

    protected static HashMap getHandles() {
        if (handles == null) {
            handles = new HashMap();
        }

        return handles;
    }

    protected static void clearHandles() {
        getHandles().clear();
    }

    /**
     * Returns null for null input. Otherwise it uses Arrays.copyOfRange, which pads with zeros
     * when to exceeds the length and throws when from is out of range or greater than to.
     */
    protected static byte[] copyBytes(byte[] original, int from, int to) {
        return original == null ? null : Arrays.copyOfRange(original, from, to);
    }

    /**
     * Removes the entry keyed by the user's handleHmac; it matches only if that object equals a
     * stored Long key.
     */
    protected static void removeUserHandles(DSSUser user) {
        getHandles().remove(user.handleHmac);
    }

    /**
     * Expired keys are gathered first and removed afterwards, because removing while iterating the
     * key set would throw ConcurrentModificationException.
     */
    protected static void removeExpiredHandles(long timestamp) {
        try {
            final Set keySet = getHandles().keySet();
            final ArrayList toBeRemoved = new ArrayList();
            for (Object keyID : keySet) {
                ExpiringTimestamp tsHandle = (ExpiringTimestamp) getHandles().get(keyID);
                if (
                    tsHandle != null &&
                    !isNotExpired(tsHandle, timestamp)
                ) {
                    toBeRemoved.add(keyID);
                }
            }

            for (Object keyID : toBeRemoved) {
                removeHandle((Long)keyID);
            }
        } catch (Exception e) {
            DssLog.error("HandleHelper", "Cannot check key handles", e);
        }
    }

    private static boolean isNotExpired(ExpiringTimestamp ts, long keyHandletimestamp) {
        // Expired when the given time minus the stored timestamp is at least timeoutMs. For
        // example, with timeoutMs 60000, a stored time of 1000 and now 61000, 60000 is not less
        // than 60000, so the entry is expired.
        return ts != null && (keyHandletimestamp - ts.getTimestampMillis() < _MyDssCore.timeoutMs);
    }

    /**
     * Replaces any existing entry for the same handle with a fresh timestamp.
     */
    protected static void putHandle(long handle, long timestampMillis) {
        getHandles().put(handle, new ExpiringTimestamp(timestampMillis));

    }
}
