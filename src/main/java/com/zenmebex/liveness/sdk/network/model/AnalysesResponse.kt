/*
 * Holds one analysis record as read by Gson, with each property bound to its snake_case JSON key
 * through SerializedName. The record nests the shared results data, the list of source media and
 * the list of results media. Every property is nullable, so a key missing from the JSON reads as
 * null and callers must null-check.
 */
package com.zenmebex.liveness.sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * The timestamps are Doubles. meta_data is an untyped map, so Gson fills its values with generic
 * JSON types, not with model classes.
 */
data class AnalysesResponse(
    @SerializedName("time_created") val timeCreated: Double? = null,
    @SerializedName("time_updated") val timeUpdated: Double? = null,
    @SerializedName("analyse_id") val analyseId: String? = null,
    @SerializedName("folder_id") val folderId: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("results_data") val resultsData: ResultsDataResponse? = null,
    @SerializedName("source_media") val sourceMedia: List<SourceMediaResponse>? = null,
    @SerializedName("results_media") val resultsMedia: List<ResultsMediaResponse>? = null,
    @SerializedName("resolution_status") val resolutionStatus: String? = null,
    @SerializedName("meta_data") val metaData: Map<String, Any?>? = null,
    @SerializedName("resolution") val resolution: String? = null,
    @SerializedName("error_code") val errorCode: Int? = null,
    @SerializedName("error_message") val errorMessage: String? = null,
    @SerializedName("error_details") val errorDetails: String? = null,
) {
    /**
     * This is true only for the exact, case-sensitive state "PROCESSING". A null or any other
     * state gives false.
     */
    internal val isProcessing get() = (state == "PROCESSING")

    /**
     * Both the top-level record and each results-media entry use this type. confidenceBiometry
     * reads the JSON key min_confidence, not a key named after itself.
     */
    data class ResultsDataResponse(
        @SerializedName("time_created") val timeCreated: Double? = null,
        @SerializedName("time_updated") val timeUpdated: Double? = null,
        @SerializedName("confidence_spoofing") val confidenceSpoofing: Double? = null,
        @SerializedName("min_confidence") val confidenceBiometry: Double? = null,
    )

    /**
     * Unlike the sibling types, this type has no default values, so Kotlin callers must pass every
     * argument.
     */
    data class SourceMediaResponse(
        @SerializedName("time_created") val timeCreated: Double?,
        @SerializedName("time_updated") val timeUpdated: Double?,
        @SerializedName("media_id") val mediaId: String?,
        @SerializedName("media_type") val mediaType: String?,
        @SerializedName("info") val info: Info?,
        @SerializedName("original_name") val originalName: String?,
        @SerializedName("image_id") val imageId: String?,
        @SerializedName("original_url") val originalUrl: String?,
        @SerializedName("thumb_url") val thumbUrl: String?,
    )

    /**
     * Ties an analysis to a source image id or video id, with its own results data.
     */
    data class ResultsMediaResponse(
        @SerializedName("media_association_id") val mediaAssociationId: Int? = null,
        @SerializedName("analyse_id") val analyseId: String? = null,
        @SerializedName("media_association_type") val mediaAssociationType: String? = null,
        @SerializedName("source_image_id") val sourceImageId: String? = null,
        @SerializedName("source_video_id") val sourceVideoId: String? = null,
        @SerializedName("results_data") val resultsData: ResultsDataResponse? = null,
    )
}
