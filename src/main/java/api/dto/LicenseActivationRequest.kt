/*
 * Gson model for a license activation request describing the host system, user hash, product, key,
 * account and release details.
 */
package api.dto

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so callers can pass only the named arguments they know. Whether
 * null fields are written depends on the Gson configuration.
 */
data class LicenseActivationRequest(
    @SerializedName("os")
    val os: String? = null,
    @SerializedName("osVersion")
    val osVersion: String? = null,
    @SerializedName("fingerprint")
    val fingerprint: String? = null,
    @SerializedName("hostname")
    val hostname: String? = null,
    @SerializedName("userHash")
    val userHash: String? = null,
    @SerializedName("productId")
    val productId: String? = null,
    @SerializedName("key")
    val key: String? = null,
    @SerializedName("accountId")
    val accountId: String? = null,
    @SerializedName("releaseVersion")
    val releaseVersion: String? = null,
    @SerializedName("releaseChannel")
    val releaseChannel: String? = null,
    @SerializedName("releasePlatform")
    val releasePlatform: String? = null
)
