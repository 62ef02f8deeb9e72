/*
 * Orders levels as DEBUG, INFO, ERROR. isAtLeast is true when its argument ranks at or above the
 * receiver, and parse ignores case and returns null for unknown names.
 */
package app.logging

import java.util.Locale

/** All the possible logger levels. */
enum class LogLevel {
    DEBUG,
    INFO,
    ERROR;

    fun isAtLeast(requiredLogLevel: LogLevel): Boolean {
        return requiredLogLevel.ordinal >= ordinal
    }

    companion object {
        fun parse(logLevel: String): LogLevel? = try {
            valueOf(logLevel.uppercase(Locale.ROOT))
        } catch (e: Throwable) {
            null
        }
    }
}
