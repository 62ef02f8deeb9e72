/*
 * Gson model of one folder record, built from timestamps, metadata, resolution outcome fields, an
 * archive flag and a media list. It reuses the Media and MetaData types from the liveness SDK
 * network package, so their JSON shape comes from that library.
 */
package api.dto

import com.google.gson.annotations.SerializedName
import com.zenmebex.liveness.sdk.network.model.Media
import com.zenmebex.liveness.sdk.network.model.MetaData

/**
 * Only timeCreated and media are declared non-null, but Gson fills fields reflectively. A missing
 * key can therefore still leave media null despite its type.
 */
data class FoldersResponse(
    @SerializedName("time_created")
    var timeCreated: Double,
    @SerializedName("time_updated")
    var timeUpdated: Double?,
    @SerializedName("meta_data")
    var metaData: MetaData?,
    @SerializedName("folder_id")
    var folderId: String?,
    @SerializedName("resolution_time")
    var resolutionTime: String?,
    @SerializedName("resolution_status")
    var resolutionStatus: String?,
    @SerializedName("resolution_endpoint")
    var resolutionEndpoint: String?,
    @SerializedName("resolution_state_hash")
    var resolutionStateHash: String?,
    @SerializedName("resolution_comment")
    var resolutionComment: String?,
    @SerializedName("resolution_suggest")
    var resolutionSuggest: String?,
    @SerializedName("is_archive")
    var isArchive: Boolean?,
    @SerializedName("media")
    var media: List<Media>
)
