/*
 * A generic callback pair: a typed success result, or an error message with a numeric code.
 */
package ru.obrabex.plugins.paycontrol

interface PCResultCallback<T> {
    fun success(result: T)
    fun error(message: String?, code: kotlin.Int)
}
