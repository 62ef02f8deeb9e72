package license

import app.json.AndroidUtils

internal class Base64Decoder : (String) -> ByteArray {
    override fun invoke(str: String): ByteArray = AndroidUtils.decodeBase64(str)

    companion object {
        val BASE64_DECODE = Base64Decoder()
    }
}
