/*
 * Logging settings: both flags default to true, and the observer to null.
 */
package com.zenmebex.liveness.sdk.logging

data class OzLogging @JvmOverloads constructor(
    val allowDefaultLogging: Boolean = true,
    val allowFileLogging: Boolean = true,
    val journalObserver: JournalObserver? = null,
)
