package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Performs correcting of the time by the correction value stored in the shared preferences
 */
final class ServerTimeCorrection implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final SharedPreferences preferences;
    private final Object lock = new Object();

    /**
     * Null means the stored value must be reread; the listener and the setter both reset it.
     */
    private Integer cachedCorrectionSeconds;

    protected ServerTimeCorrection(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Obtains corrected time in milliseconds, add time correction value
     * to the current system timestamp
     * @return the corrected time in milliseconds
     */
    protected long getCorrectedTimeMillis() {
        // Correction is in seconds; for example, a correction of -90 gives system time minus 90000
        // ms.
        return System.currentTimeMillis() + getTimeCorrectionSeconds() * 1000L;
    }

    protected int getTimeCorrectionSeconds() {
        synchronized (lock) {
            if (cachedCorrectionSeconds == null) {
                try {
                    // The value may have been stored as an int or as a string; a string that is
                    // not a number throws NumberFormatException here.
                    cachedCorrectionSeconds = preferences.getInt("timeCorrectionSeconds", 0);
                } catch (ClassCastException cce) {
                    cachedCorrectionSeconds = Integer.valueOf(preferences.getString("timeCorrectionSeconds", "0"));
                }
            }

            return cachedCorrectionSeconds;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null || key.equals("timeCorrectionSeconds")) {
            // Runs without the lock; it only drops the cache, so the next read under the lock
            // reloads it.
            cachedCorrectionSeconds = null;
        }
    }

    protected void setTimeCorrectionSeconds(int value) {
        synchronized (lock) {
            // apply writes in the background, but the in-memory preferences already hold the new
            // value, so the read after the cache is cleared sees it.
            preferences.edit().putInt("timeCorrectionSeconds", value).apply();
            //Drop the cached value so the next read takes the stored one
            cachedCorrectionSeconds = null;
        }
    }
}
