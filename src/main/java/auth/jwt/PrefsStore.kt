/*
 * Wraps one private SharedPreferences file, opened lazily from the SDK context on first access. It
 * offers helpers for strings, true-only flags, a JSON-stored ABFlags configuration and batched
 * writes.
 */
package auth.jwt

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.json.gson
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.customization.ABFlags

/** Synchronous wrapper around the SDK's shared preferences. */
object PrefsStore {

    private val prefs: SharedPreferences by lazy {
        OzLivenessSDK.requireContext
                .getSharedPreferences("com.zenmebex.liveness.sdk", Context.MODE_PRIVATE)
    }

    internal fun getString(key: String): String? = prefs.getString(key, null)
    internal fun getFlag(key: String): Boolean = prefs.getBoolean(key, false)
    /**
     * Flags can only be set to true here, and getFlag reports false for a key that was never set.
     */
    internal fun setFlag(key: String) = prefs.edit { putBoolean(key, true) }

    internal val abFlags: ABFlags?
        get() = gson.fromJson(prefs.getString("com.zenmebex.liveness.sdk.KEY_AB_TESTING_CONFIGS", null), ABFlags::class.java)

    internal fun putValues(vararg pairs: Pair<String, Any?>) {
        // All pairs go into one edit committed with apply(), so readers see the new values at once
        // while the disk write happens later.
        prefs.edit {
            pairs.forEach { (k, v) ->
                when (v) {
                    // A null value removes the key, and values of any type other than String, Long
                    // or Boolean are skipped without error.
                    null -> remove(k)
                    is String -> putString(k, v)
                    is Long -> putLong(k, v)
                    is Boolean -> putBoolean(k, v)
                }
            }
        }
    }
}
