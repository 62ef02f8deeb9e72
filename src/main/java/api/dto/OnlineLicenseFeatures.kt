/*
 * Gson maps one key/value license feature, keeping its id and timestamps as plain strings.
 */
package api.dto

import com.google.gson.annotations.SerializedName

data class OnlineLicenseFeatures(

    @SerializedName("key")
    val key : String,

    @SerializedName("value")
    val value : String,

    @SerializedName("id")
    val id : String,

    @SerializedName("createdAt")
    val createdAt: String,

    @SerializedName("updatedAt")
    val updatedAt: String

)
