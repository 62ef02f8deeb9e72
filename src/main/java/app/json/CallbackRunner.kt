/*
 * Runs a suspending block and reports its outcome to an optional listener on the given coroutine
 * context, turning any failure into an OzException first.
 */
package app.json

import api.dto.ErrorResponse
import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.exceptions.OzException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * errorMapper is used only for failures that are neither OzException nor HttpException.
 */
class CallbackRunner(
    private val block: suspend () -> Any?,
    private val context: CoroutineContext,
    private val listener: StatusListener<Any?>?,
    private val errorMapper: (Throwable) -> OzException,
) {

    /**
     * run does not rethrow the block's failure; with a null listener the outcome is dropped.
     */
    suspend fun run() {
        // The block runs in the caller's context; only the listener calls switch to context.
        runCatching { block() }
            .onSuccess {
                withContext(context) { listener?.onSuccess(it) }
            }
            .onFailure { throwable ->
                withContext(context) { listener?.onError(toOzException(throwable)) }
            }
    }

    // HTTP errors are described by the server's error body; if it can't be read, the HttpException itself is wrapped.
    private fun toOzException(throwable: Throwable) =
        when (throwable) {
            is OzException -> throwable
            is HttpException -> {
                // A missing body or a read or parse error yields null, so the HttpException itself
                // gets wrapped.
                runCatching {
                    throwable.response()?.errorBody()?.string()
                        ?.let { gson.fromJson(it, ErrorResponse::class.java) }
                        ?.let {
                            OzException(
                                throwable.code(),
                                "${it?.errorMessage} (${it?.errorMessage}, ${it?.errorCode})"
                            )
                        }
                }.getOrNull() ?: OzException(throwable)
            }
            else -> errorMapper(throwable)
        }
}
