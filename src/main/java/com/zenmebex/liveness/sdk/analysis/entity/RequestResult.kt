/*
 * Groups the AnalysisResults of one request with an optional folder id and an overall Resolution,
 * and parcels them by hand. writeToParcel writes the folder id, the resolution name, a count and
 * then each AnalysisResult in its own format, and createFromParcel reads them back in that same
 * order.
 */
package com.zenmebex.liveness.sdk.analysis.entity

import android.os.Parcel
import android.os.Parcelable

data class RequestResult(
    val folderId: String?,
    val resolution: Resolution,
    val analysisResults: List<AnalysisResult>
) : Parcelable {
    /** @suppress */
    override fun describeContents(): Int {
        return 0
    }

    /** @suppress */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(folderId)
        parcel.writeString(resolution.name)
        // The count tells the reader how many AnalysisResult records follow; an empty list writes
        // 0 and reads back as an empty list.
        parcel.writeInt(analysisResults.size)
        analysisResults.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    /** @suppress */
    companion object CREATOR : Parcelable.Creator<RequestResult> {
        /** @suppress */
        override fun createFromParcel(parcel: Parcel): RequestResult {
            val folderId = parcel.readString()
            // The !! throws if the name was null, and valueOf throws if it is not a Resolution
            // constant.
            val resolution = Resolution.valueOf(parcel.readString()!!)
            val analysisResultsSize = parcel.readInt()
            val analysisResults = mutableListOf<AnalysisResult>()
            for (i in 0 until analysisResultsSize) {
                analysisResults += AnalysisResult.CREATOR.createFromParcel(parcel)
            }
            return RequestResult(folderId, resolution, analysisResults)
        }

        /** @suppress */
        override fun newArray(size: Int): Array<RequestResult?> {
            return arrayOfNulls(size)
        }
    }
}
