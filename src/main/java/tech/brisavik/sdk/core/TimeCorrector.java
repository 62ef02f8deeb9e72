/*
 * Keeps a clock offset in seconds in the default SharedPreferences and adds it to the system
 * clock. The value is read lazily into a cache under a lock. setCorrectionSeconds writes it and
 * clears the cache, and the preference listener clears the cache whenever the key changes, so the
 * next read reloads it.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class TimeCorrector implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final SharedPreferences preferences;
    private final Object lock = new Object();

    private Integer correctionMinutes;
    private Integer correctionSeconds;

    protected TimeCorrector(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    protected long getCorrectedTimeMillis() {
        // Multiplying by 1000L keeps the sum in long arithmetic; a correction of -30 gives the
        // system time minus 30000 ms.
        return System.currentTimeMillis() + getCorrectionSeconds() * 1000L;
    }

    protected long getCorrectedTimeSeconds() {
        return SdkUtils.toSeconds(getCorrectedTimeMillis());
    }

    protected int getCorrectionSeconds() {
        synchronized (lock) {
            if (correctionSeconds == null) {
                //try to get earlier saved integer value for seconds
                try {
                    correctionSeconds = preferences.getInt("timeCorrectionSeconds", 0);
                } catch (ClassCastException e) {
                    //if it is string
                    String corrStr = preferences.getString("timeCorrectionSeconds", "0");
                    // A non-numeric stored string makes Integer.valueOf throw
                    // NumberFormatException, which leaves this getter.
                    correctionSeconds = Integer.valueOf(corrStr);
                }
            }
            return correctionSeconds;
        }
    }

    protected void setCorrectionSeconds(int time) {
        synchronized (lock) {
            preferences.edit().putInt("timeCorrectionSeconds", time).apply();
            // Clearing the cache makes the next read go back to preferences; apply() updates the
            // in-memory preferences at once, so that read already sees the new value.
            correctionSeconds = null;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("timeCorrectionMinutes".equals(key)) {
            correctionMinutes = null;
        }
        if ("timeCorrectionSeconds".equals(key)) {
            correctionSeconds = null;
        }
    }
}
