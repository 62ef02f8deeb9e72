/*
 * Delegating request body that leaves contentLength at OkHttp's default of -1, meaning the length
 * is unknown.
 */
package com.zenmebex.liveness.sdk.network

import okhttp3.RequestBody
import okio.BufferedSink

class StripLengthBody(private val body: RequestBody) : RequestBody() {
    override fun contentType() = body.contentType()

    override fun writeTo(sink: BufferedSink) {
        body.writeTo(sink)
    }
}
