package com.zenmebex.liveness.sdk.customization

/**
 * Configuration parameters that define the behavior of secondary media (e.g., best shots, non-assigned videos) upload requests.
 *
 * @property attemptsCount Number of attempts to upload secondary media.
 * Must be in the range from 1 to 5.
 * @property attemptsTimeout Delay between attempts, in milliseconds.
 * Must be a non-negative value.
 *
 * @throws IllegalArgumentException If `attemptsCount` is outside the range 1-5
 *                                  or if `attemptsTimeout` is negative.
 */
data class OzUploadMediaSettings(
    val attemptsCount: Int,
    val attemptsTimeout: Long
) {
    /**
     * Accepted ranges are attemptsCount 1..5 and attemptsTimeout 0 or more. Anything else throws
     * with no message, so construction fails immediately rather than at upload time.
     */
    init {
        if (attemptsTimeout < 0 || attemptsCount > 5 || attemptsCount < 1)
            throw IllegalArgumentException()
    }
}
