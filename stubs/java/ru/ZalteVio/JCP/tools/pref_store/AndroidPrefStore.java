package ru.ZalteVio.JCP.tools.pref_store;

import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in for the GOST crypto provider's settings store (ru.ZalteVio.JCP.tools.pref_store.AndroidPrefStore): the app's SharedPreferences. */
public final class AndroidPrefStore {

    private final SharedPreferences preferences;

    public AndroidPrefStore(Context context) {
        preferences = context.getSharedPreferences("jcp_prefs", Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
