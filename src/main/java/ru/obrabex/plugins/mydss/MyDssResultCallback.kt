/*
 * Callback pair that reports either a typed result or an error message string.
 */
package ru.obrabex.plugins.mydss

interface MyDssResultCallback<T> {
    fun success(result: T)
    fun error(message: String)
}
