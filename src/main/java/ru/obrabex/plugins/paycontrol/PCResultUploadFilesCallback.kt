/*
 * Like PCResultCallback, but with an extra sendPluginResult method that takes the same result
 * type.
 */
package ru.obrabex.plugins.paycontrol

interface PCResultUploadFilesCallback<T> {
    fun sendPluginResult(result: T)
    fun success(result: T)
    fun error(message: String?, code: kotlin.Int)
}
