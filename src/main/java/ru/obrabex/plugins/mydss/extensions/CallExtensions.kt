/*
 * Helpers for Capacitor plugin calls: every resolve or reject is also logged under one tag, and
 * getDSSUser finds the stored DSSUser whose key id and user id match the call's "kid" and "userId"
 * arguments.
 */
package ru.obrabex.plugins.mydss.extensions

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import ru.zaltevio.mydss.sdk.v2.DSSUser
import ru.zaltevio.mydss.sdk.v2.DSSUsersManager

// Extensions ====================================================================================

internal fun PluginCall.resolveWithLog(logText: String, data: JSObject? = null) {
    Log.i("MyDSSSDKPlugin", logText)
    if (data != null) resolve(data) else resolve()
}

internal fun PluginCall.rejectWithLog(errorMessage: String) {
    Log.e("MyDSSSDKPlugin", errorMessage)
    reject(errorMessage)
}

internal fun PluginCall.getDSSUser(): DSSUser? {
    val kid = getString("kid") ?: run {
        this.rejectWithLog("Parameter kid not found")
        return null
    }
    val userId = this.getString("userId") ?: run {
        this.rejectWithLog("Parameter userId not found")
        return null
    }

    var result: DSSUser? = null
    // All stored users are scanned without stopping early, so if several match, the last one is
    // returned; no match leaves result null.
    for (user in DSSUsersManager.listStorage()) {
        if (user.myDSSKeyID == kid && user.dssUserId == userId) {
            result = user
        }
    }
    // Every null return has already rejected the call, so a caller only needs to stop on null and
    // need not reject again.
    if (result == null) {
        this.rejectWithLog("User not found")
    }

    return result
}
