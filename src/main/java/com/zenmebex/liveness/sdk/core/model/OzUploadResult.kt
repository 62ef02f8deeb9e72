/*
 * Pairs a folder id string with a list of network Media, compared by value as a data class.
 */
package com.zenmebex.liveness.sdk.core.model

import com.zenmebex.liveness.sdk.network.model.Media

data class OzUploadResult(
    val folderId: String,
    val sourceMedia: List<Media>,
)
