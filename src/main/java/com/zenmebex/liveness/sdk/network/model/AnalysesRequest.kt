/*
 * Gson serializes this as a JSON analyses array whose entries carry type, meta_data, source_media
 * and params keys.
 */
package com.zenmebex.liveness.sdk.network.model

import com.google.gson.annotations.SerializedName

data class AnalysesRequest(
    @SerializedName("analyses")
    val analyses: List<AnalyseRequest>,
) {
    /**
     * Entries built without meta_data or params get empty maps for them.
     */
    data class AnalyseRequest(
        @SerializedName("type")
        val type: String?,

        @SerializedName("meta_data")
        val metaData: Map<String, Any> = emptyMap(),

        @SerializedName("source_media")
        val sourceMedia: List<String>?,

        @SerializedName("params")
        val params: Map<String, Any> = emptyMap(),
    )
}
