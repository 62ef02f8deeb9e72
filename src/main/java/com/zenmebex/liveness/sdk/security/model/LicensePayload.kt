/*
 * Models a license payload as Gson reads it from JSON. Each property is bound to a fixed key by
 * SerializedName, and all are nullable, so an absent key leaves null. Configs and features are
 * nested objects, and configs may hold online license settings.
 */
package com.zenmebex.liveness.sdk.security.model

import com.google.gson.annotations.SerializedName

data class LicensePayload(
    @SerializedName("expires")
    val expires: Float?,

    @SerializedName("features")
    val features: Features?,

    @SerializedName("app_ids")
    val appIds: List<String>?,

    @SerializedName("configs")
    val configs: LicenseConfigs?,
) {
    /**
     * A plain class, not a data class, so instances compare by identity and have no generated
     * toString.
     */
    class OnlineLicense(
        @SerializedName("product_id")
        val productId: String?,

        @SerializedName("license_key")
        val licenseKey: String?,

        @SerializedName("web_api_url")
        val apiUrl: String?,

        @SerializedName("account_id")
        val accountId: String?,

        @SerializedName("rsa_public_key_base64")
        val publicKey: String?,
    )

    data class LicenseConfigs @JvmOverloads constructor(
        @SerializedName("online_license")
        var onlineLicense: OnlineLicense? = null,

        @SerializedName("short_action_duration")
        val shortActionDuration: Int? = null,

        @SerializedName("master_license_public_key")
        val masterLicenceKey: String? = null,

        @SerializedName("custom_logo")
        val customLogo: Boolean? = null
    )


    /**
     * Keys such as "on-device-liveness" contain hyphens, which SerializedName maps onto camelCase
     * properties.
     */
    data class Features(
        @SerializedName("watermark")
        val watermark: Boolean?,

        @SerializedName("liveness")
        val liveness: Boolean?,

        @SerializedName("on-device-liveness")
        val onDeviceLiveness: Boolean?,

        @SerializedName("version-on-screen")
        val showVersionNumber: Boolean?,
    )
}
