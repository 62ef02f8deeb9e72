/*
 * Wraps decodeBase64 as a reusable string-to-bytes function, shared through the BASE64_DECODE
 * instance.
 */
package license

import app.json.decodeBase64

internal class Base64Decoder : (String) -> ByteArray {
    override fun invoke(str: String): ByteArray = str.decodeBase64()

    companion object {
        val BASE64_DECODE = Base64Decoder()
    }
}
