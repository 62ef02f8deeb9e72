/*
 * Records each HTTP exchange with the app Logger: first the request with its JSON body, then
 * either the parsed response, the error status and body, or the thrown exception. Records are tied
 * together by the X-Lamb-TraceID header set earlier in the chain. Event-session posts are never
 * logged, and the exempt auth paths are logged without bodies. The call's outcome is passed on
 * unchanged, including any failure.
 */
package interceptor

import app.logging.LogEvent.Context as EventContext
import app.logging.LogEvent.Context.ErrorContext
import app.logging.LogEvent.EventType
import app.logging.Logger
import com.google.gson.JsonParser
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okio.Buffer

class LoggingInterceptor() : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        val traceId = request.header("X-Lamb-TraceID")
        // byApi suppresses every record for event-session posts, while byPath only drops the
        // request and response bodies.
        val byApi = url.toString().endsWith("/api/event_sessions")
        val byPath = isExemptPath(url.toString())

        if (!byApi) {
            // equals compares the full media type, so a content type such as "application/json;
            // charset=utf-8" does not match and its body is not logged.
            val requestBody = if (request.body?.contentType() ==
                "application/json".toMediaType() && !byPath
            ) {
                // A failure while writing or parsing the body, or a body that is not a JSON
                // object, gives null instead of failing the request.
                runCatching {
                    Buffer().use { buffer ->
                        request.body?.writeTo(buffer)
                        return@use JsonParser.parseString(buffer.readUtf8()).asJsonObject.also {
                            buffer.clear()
                        }
                    }
                }.getOrNull()
            } else null
            Logger.recordEvent(
                EventType.REQUEST,
                EventContext(
                    url = request.url.toString(),
                    method = request.method,
                    parameters = requestBody,
                    requestId = traceId,
                )
            )
        }

        // A thrown exception is caught here so it can be logged, and it is rethrown unchanged at
        // the end.
        val result = runCatching {
            chain.proceed(request)
        }

        if (result.isSuccess) {
            val response = result.getOrThrow()
            // peekBody copies at most 8096 bytes without consuming the body, so the caller can
            // still read the full response. A longer body is cut at that length before parsing.
            val responseBodyStr = response.peekBody(8096).string()
            val responseBody = if (byPath) null else runCatching {
                JsonParser.parseString(responseBodyStr)
            }.getOrNull()

            if (!byApi) {
                // Non-2xx responses are logged twice: as an error carrying the raw body text and
                // the status code, and as a plain server message.
                if (response.isSuccessful) {
                    Logger.recordEvent(
                        EventType.RESPONSE,
                        EventContext(
                            requestId = traceId,
                            response = responseBody,
                        )
                    )
                } else {
                    Logger.logError(
                        message = responseBodyStr,
                        context = ErrorContext(
                            requestId = traceId,
                            errorCode = response.code,
                        )
                    )
                    Logger.logMessage("server", "request $url returned error: $responseBodyStr")
                }
            }
        }

        // e is non-null only when proceed threw, in which case the response branch above was
        // skipped.
        val e = result.exceptionOrNull()
        if (!byApi) {
            if (e != null) {
                Logger.logError(
                    message = e.message,
                    context = ErrorContext(requestId = traceId)
                )
                Logger.logMessage("server", "request $url failed with error: ${e.message}")
            }
        }

        // Returns the response, or rethrows the original exception from proceed.
        return result.getOrThrow()
    }

    companion object {
        @Deprecated("")
        val loggingExemptPaths = setOf(
            "/authorize/auth",
            "/v3/activations",
            "/authorize/refresh"
        )

        /**
         * Matches by suffix, so ".../api/authorize/refresh" is exempt, but the same path followed
         * by a query string is not.
         */
        fun isExemptPath(url: String): Boolean =
            loggingExemptPaths.any { url.endsWith(it) }
    }
}
