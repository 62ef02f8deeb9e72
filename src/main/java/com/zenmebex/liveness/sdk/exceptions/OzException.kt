/*
 * Base SDK exception that carries an optional API error code, request text and category along with
 * its message and cause. The secondary constructors cover common combinations and take the message
 * from a wrapped throwable. toString lists only the parts that are present.
 */
package com.zenmebex.liveness.sdk.exceptions

open class OzException(
    override val message: String? = null,
    override val cause: Throwable? = null,
    val apiErrorCode: Int? = null,
    val request: String? = null,
    val type: Type? = null
) : Exception(message, cause) {
    constructor(apiErrorCode: Int?, message: String?) : this(message, null, apiErrorCode, null, null)
    constructor(apiErrorCode: Int?, throwable: Throwable) : this(throwable.message, throwable, apiErrorCode, null, null)
    constructor(throwable: Throwable) : this(throwable.message, throwable, null, null, null)

    override fun toString() = toString(false)

    fun toString(includeType: Boolean): String {
        val builder = StringBuilder()
        if (includeType) type?.let { builder.append(it.name).append("\n\n") }
        if (request != null) builder.append(request).append("\n\n")
        if (apiErrorCode != null) builder.append("error code $apiErrorCode").append("\n")
        // Falls back to the cause's message; with neither, the result may be an empty string.
        val msg = message ?: cause?.message
        if (msg != null) builder.append(msg).append("\n")
        return builder.toString()
    }

    enum class Type { DEVICE, FORMAT, API }
}
