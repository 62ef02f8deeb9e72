package license

import com.google.gson.annotations.SerializedName

/**
 * The licence file: the Base64 payload read by the SDK and the three fields that the native check
 * verifies.
 */
data class LicenseData(
    @SerializedName("payload_b64") val payloadB64: String,
    @SerializedName("key") val key: String,
    @SerializedName("message") val message: String,
    @SerializedName("sign") val sign: String,
)
