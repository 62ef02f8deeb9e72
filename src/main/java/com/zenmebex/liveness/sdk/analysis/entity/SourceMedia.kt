/*
 * Bundles a source media reference and its metadata for passing through a Parcel. Every field may
 * be null, and createFromParcel reads the fields back in the order writeToParcel wrote them.
 */
package com.zenmebex.liveness.sdk.analysis.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia

data class SourceMedia @JvmOverloads constructor(
    val ozMedia: OzAbstractMedia? = null,
    val mediaId: String? = null,
    val mediaType: String? = null,
    val tags: List<String>? = null,
    val originalName: String? = null,
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeParcelable records the class name, so readParcelable with this class loader can
        // rebuild the concrete OzAbstractMedia type, and null comes back as null.
        parcel.writeParcelable(ozMedia, flags)
        parcel.writeString(mediaId)
        parcel.writeString(mediaType)
        // A null list is written with length -1, and createStringArrayList then returns null.
        parcel.writeStringList(tags)
        parcel.writeString(originalName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SourceMedia> {
            override fun createFromParcel(parcel: Parcel) = SourceMedia(
                parcel.readParcelable(SourceMedia::class.java.classLoader),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.readString(),
            )

            override fun newArray(size: Int): Array<SourceMedia?> {
                return arrayOfNulls(size)
            }
        }
    }
}
