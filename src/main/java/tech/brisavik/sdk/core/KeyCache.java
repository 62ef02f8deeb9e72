/*
 * Keeps key bytes in one process-wide static map from a long handle to an EncodedPayload, and
 * every caller of these static methods shares it. Keys enter through putKey and are read back by
 * handle. saveKeys stamps every entry with one timestamp, and pruneExpired later drops entries
 * whose stamp is at least PCHelper.TIMEOUT_MS older than the time passed in, so both calls must be
 * given times from the same clock.
 */
package tech.brisavik.sdk.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

class KeyCache {

    private static HashMap<Long, EncodedPayload> keyCache = new HashMap<>();

    /**
     * Returns null for an unknown handle as well as for an entry holding a null payload.
     */
    protected static byte[] getKeyBytes(long handle) {
        if (getCache().containsKey(handle)) {
            final EncodedPayload ep = getCache().get(handle);
            return ep.getPayload();
        } else {
            return null;
        }
    }

    protected static EncodedPayload getEntry(long handle) {
        return getCache().get(handle);
    }

    protected static boolean hasKey(long handle) {
        final EncodedPayload ep = getEntry(handle);
        return (ep != null && ep.getPayload() != null);
    }

    protected static void removeKey(long handle) {
        getCache().remove(handle);
    }

    protected static void saveKeys(long timestamp) {
        try {
            for (final Long key : getCache().keySet()) {
                final EncodedPayload ep = getCache().get(key);
                ep.setTimestamp(timestamp);
            }
        } catch (Exception e) {
            PcLogger.error("HandleHelper", "Caught exception while saving keys", e);
        }
    }

    /**
     * Recreates the map if the field is ever null, so callers never get null back.
     */
    protected static HashMap<Long, EncodedPayload> getCache() {
        if (keyCache == null) {
            keyCache = new HashMap<>();
        }

        return keyCache;
    }

    protected static byte[] copyRange(byte[] src, int start, int end) {

        if (src == null) {
            return null;
        }

        return Arrays.copyOfRange(src, start, end);
    }

    protected static void removeUserKeys(PCUser u) {
        getCache().remove(u.passwordHandle);
        getCache().remove(u.credentialsHandle);
    }

    /**
     * Collects expired handles first and removes them in a second loop, because removing from the
     * map while iterating its key set would throw ConcurrentModificationException.
     */
    protected static void pruneExpired(long timestamp) {
        try {
            final Set<Long> keys = getCache().keySet();
            final ArrayList<Long> removeList = new ArrayList<>();

            for (final Long key : keys) {
                final EncodedPayload ep = getCache().get(key);
                if (ep == null) {
                    continue;
                }
                if (!isFresh(ep, timestamp)) {
                    removeList.add(key);
                }
            }

            for (final Long key : removeList) {
                removeKey(key);
            }
        } catch (Exception e) {
            PcLogger.error("HandleHelper", "Caught exception while checking keys", e);
        }
    }

    /**
     * With timestamp 1000 and an entry stamped 400 the age is 600, and the entry stays only if 600
     * is below TIMEOUT_MS; an age equal to the timeout already counts as expired.
     */
    private static boolean isFresh(final EncodedPayload ep, long timestamp) {
        return !(ep == null || timestamp - ep.getTimestamp() >= PCHelper.TIMEOUT_MS);
    }

    /**
     * Replaces any entry already stored under this handle.
     */
    protected static void putKey(long handle, byte[] key) {
        getCache().put(handle, new EncodedPayload(key));
    }
}
