package app.json

import com.zenmebex.liveness.sdk.exceptions.OzException

/**
 * Wraps any [Throwable] into an [OzException] that keeps its message and cause.
 */
internal object ExceptionMapper : (Throwable) -> OzException {

    /**
     * Uses the original message, which may be null, and keeps the error as the cause so its stack
     * trace is not lost.
     */
    override fun invoke(error: Throwable) = OzException(error.message, error)
}
