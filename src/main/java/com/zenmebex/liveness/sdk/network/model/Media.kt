/*
 * Holds a media record read by Gson, which maps each snake_case JSON key to a Kotlin property
 * through SerializedName. Every property is nullable and defaults to null, so a key that is
 * missing or null leaves its field null.
 */
package com.zenmebex.liveness.sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * time_created and time_updated are declared as Double, so fractional numeric timestamps keep
 * their decimal part.
 */
data class Media(
    @SerializedName("time_created") val timeCreated: Double? = null,
    @SerializedName("time_updated") val timeUpdated: Double? = null,
    @SerializedName("meta_data") val metaData: MetaData? = null,
    @SerializedName("media_id") val mediaId: String? = null,
    @SerializedName("media_type") val mediaType: String? = null,
    @SerializedName("info")val info: Info? = null,
    @SerializedName("tags")val tags: List<String>? = null,
    @SerializedName("original_name")val originalName: String? = null,
    @SerializedName("video_id")val videoId: String? = null,
    @SerializedName("video_url")val videoUrl: String? = null,
    @SerializedName("preview_url")val previewUrl: String? = null,
    @SerializedName("image_id")val imageId: String? = null,
    @SerializedName("original_url")val originalUrl: String? = null,
    @SerializedName("thumb_url")val thumbUrl: String? = null
)
