/*
 * Maps a meta_data object's property key, which may be null.
 */
package com.zenmebex.liveness.sdk.network.model

import com.google.gson.annotations.SerializedName

data class MetaData(
    @SerializedName("property") val property: String?
)
