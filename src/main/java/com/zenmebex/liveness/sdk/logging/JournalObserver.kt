/*
 * Callback interface through which each journal event is pushed out as a string.
 */
package com.zenmebex.liveness.sdk.logging

interface JournalObserver {
    fun update(event: String)
}
