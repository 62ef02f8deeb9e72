/*
 * Request body that streams an in-memory byte array to the sink in buffer-sized chunks, calling an
 * optional listener with the percent written before each chunk.
 */
package com.zenmebex.liveness.sdk.network

import java.io.ByteArrayInputStream
import kotlin.io.use
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class ProgressRequestBody(
    private val bytes: ByteArray,
    private val progressListener: ((Int) -> Unit)?,
) : RequestBody() {

    override fun contentLength(): Long = bytes.size.toLong()

    override fun contentType(): MediaType? = null

    override fun writeTo(sink: BufferedSink) {
        val total = bytes.size.toLong()
        var written = 0L
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)

        ByteArrayInputStream(bytes).use { input ->
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
                // Computed before this chunk is added, so reports start at 0 and never reach 100;
                // with 10240 bytes and an 8192-byte buffer the reports are 0, then 80.
                val progress = (written * 100.0f / total).toInt()
                progressListener?.invoke(progress)

                written += read
                sink.write(buffer, 0, read)
            }
        }
    }
}
