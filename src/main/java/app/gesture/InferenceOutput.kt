/*
 * Defines four model output variants that can travel through an Android Parcel: facial landmarks
 * as a list of int arrays, a bounding box of four ints, one float and one int. Each variant writes
 * its fields in a fixed order, and its CREATOR reads them back in that same order, so the two
 * sides must change together. Landmarks write a count first so that the reader knows how many
 * arrays follow.
 */
package app.gesture

import android.os.Parcel
import android.os.Parcelable

/**
 * Class that represents the model output
 */
sealed class InferenceOutput : Parcelable {

    /**
     * Represents the facial landmarks output
     *
     * @property data data of the facial landmarks
     */
    data class FacialLandmarksOutput(val data: List<IntArray>) : InferenceOutput(), Parcelable {

        override fun toString(): String {
            return "FacialLandmarks(data=$data)"
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The count goes first. For example, two arrays of 68 ints are written as 2, then each
            // array, and writeIntArray stores the length of each array itself.
            parcel.writeInt(data.size)
            data.forEach { parcel.writeIntArray(it) }
        }

        /**
         * Returns 0 because none of these variants writes file descriptors.
         */
        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<FacialLandmarksOutput> {
            override fun createFromParcel(parcel: Parcel): FacialLandmarksOutput {
                // This must be the first read, because it matches the count written first by
                // writeToParcel.
                val size = parcel.readInt()
                return FacialLandmarksOutput(
                    buildList(capacity = size) {
                        repeat(size) {
                            // Each array was written with writeIntArray, so createIntArray
                            // rebuilds it at its recorded length.
                            add(parcel.createIntArray()!!)
                        }
                    }
                )
            }

            /**
             * The platform fills the array of nulls when it reads typed arrays.
             */
            override fun newArray(size: Int): Array<FacialLandmarksOutput?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Represents the bounding box output
     *
     * @property x1 top left X
     * @property y1 top left Y
     * @property x2 bottom right X
     * @property y2 bottom right Y
     */
    data class BoundingBoxOutput(
        val x1: Int,
        val y1: Int,
        val x2: Int,
        val y2: Int
    ) : InferenceOutput(), Parcelable {

        override fun toString(): String {
            return "BoundingBox(x1=$x1, y1=$y1, x2=$x2, y2=$y2)"
        }

        /**
         * The order x1, y1, x2, y2 must match the reads in createFromParcel. Kotlin evaluates
         * named arguments in the order they are written, so the reads follow this same sequence.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(x1)
            parcel.writeInt(y1)
            parcel.writeInt(x2)
            parcel.writeInt(y2)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<BoundingBoxOutput> {
            override fun createFromParcel(parcel: Parcel): BoundingBoxOutput {
                return BoundingBoxOutput(
                    x1 = parcel.readInt(),
                    y1 = parcel.readInt(),
                    x2 = parcel.readInt(),
                    y2 = parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<BoundingBoxOutput?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Represents the float output
     *
     * @property data data of the float type
     */
    data class FloatOutput(val data: Float) : InferenceOutput(), Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Only one float is written, so createFromParcel reads back exactly that single value.
            parcel.writeFloat(data)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<FloatOutput> {
            override fun createFromParcel(parcel: Parcel): FloatOutput {
                return FloatOutput(data = parcel.readFloat())
            }

            override fun newArray(size: Int): Array<FloatOutput?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Represents the Integer output
     *
     * @property data data of the integer type
     */
    data class IntOutput(val data: Int) : InferenceOutput(), Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Only one int is written, which mirrors the single readInt in createFromParcel.
            parcel.writeInt(data)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<IntOutput> {
            override fun createFromParcel(parcel: Parcel): IntOutput {
                return IntOutput(data = parcel.readInt())
            }

            override fun newArray(size: Int): Array<IntOutput?> {
                return arrayOfNulls(size)
            }
        }
    }
}
