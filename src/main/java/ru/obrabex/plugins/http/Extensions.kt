/*
 * Converts OkHttp responses and headers into Capacitor JSObject values, and flattens a JSObject
 * into Kotlin maps for request headers and query parameters.
 */
package ru.obrabex.plugins.http

import com.getcapacitor.JSObject
import okhttp3.Headers
import okhttp3.Response

fun Response.toJSObject(): JSObject {
    val result = JSObject()

    // Reading the body with string() consumes it, and a missing body becomes an empty string.
    val body = this.body?.string().orEmpty()
    result.put("data", body)
    result.put("status", this.code)
    result.put("headers", this.headers.toJSObject())
    return result
}

fun Headers.toJSObject(): JSObject {
    val obj = JSObject()
    for (pair in this) {
        // A repeated header name overwrites the earlier entry, so only its last value is kept.
        obj.put(pair.first, pair.second)
    }
    return obj
}

fun JSObject.toStringMap(): Map<String, String> {
    val map = mutableMapOf<String, String>()
    val keys = this.keys()
    for (key in keys) {
        val value = this.getString(key).orEmpty()
        map[key] = value
    }
    return map
}

fun JSObject.toParamsMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    val keys = this.keys()
    for (key in keys) {
        val value = this.get(key)
        map[key] = value
    }
    return map
}
