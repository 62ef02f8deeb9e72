/*
 * Gson maps a JSON response's folder_id field onto folderId.
 */
package com.zenmebex.liveness.sdk.network.model

import com.google.gson.annotations.SerializedName

data class AddFolderResponse(
    @SerializedName("folder_id")
    val folderId: String
)
