package ru.obrabex.plugins.mydss

/**
 * success() may receive null, so implementers must handle a result-less completion.
 */
interface MyDssResultCallback<T> {
    fun success(result: T?)
    fun error(message: String)
}
