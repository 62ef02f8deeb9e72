/*
 * Holds a license as three Gson-mapped strings: base64 payload, signature and encoded public key.
 */
package com.zenmebex.liveness.sdk.license.model

import com.google.gson.annotations.SerializedName

data class License (
    @SerializedName("payload_b64") val payloadB64 : String,
    @SerializedName("signature") val signature : String,
    @SerializedName("enc_public_key") val encodedPublicKey : String
)
