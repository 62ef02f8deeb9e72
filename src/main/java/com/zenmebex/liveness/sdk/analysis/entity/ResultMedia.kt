/*
 * Describes one analysis result's media and flattens it into a Parcel. writeToParcel and CREATOR
 * handle the fields in the same fixed order. The nullable resolution and confidenceScore each get
 * a presence int first, and the nested SourceMedia is written inline.
 */
package com.zenmebex.liveness.sdk.analysis.entity

import android.os.Parcel
import android.os.Parcelable

data class ResultMedia @JvmOverloads constructor(
    val resolution: Resolution?,
    val type: Analysis.Type,
    val isOnDevice: Boolean,
    val sourceMedia: SourceMedia,
    val confidenceScore: Float? = null,
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nullable fields are preceded by a presence flag (0 = null, 1 = value follows)
        if (resolution == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            // Stored by name, so Resolution.valueOf throws on read if the name matches no
            // constant.
            parcel.writeString(resolution.name)
        }
        parcel.writeString(type.name)
        parcel.writeInt(if (isOnDevice) 1 else 0)
        // No class header is written, so the reader must call SourceMedia.CREATOR directly at this
        // same position.
        sourceMedia.writeToParcel(parcel, flags)
        if (confidenceScore == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeFloat(confidenceScore)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ResultMedia> {
            // Arguments are evaluated left to right in write order, and a 0 flag skips the
            // readString or readFloat that follows it.
            override fun createFromParcel(parcel: Parcel) = ResultMedia(
                if (parcel.readInt() == 0) null else Resolution.valueOf(parcel.readString()!!),
                Analysis.Type.valueOf(parcel.readString()!!),
                parcel.readInt() != 0,
                SourceMedia.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcel.readFloat()
            )

            override fun newArray(size: Int): Array<ResultMedia?> {
                return arrayOfNulls(size)
            }
        }
    }
}
