/*
 * Describes one model output tensor read from JSON by its index, shape and element type.
 * createBuffer allocates an empty array nested to match the shape's rank and dtype. Once that
 * array is filled, parseValue turns it into an InferenceOutput chosen by rank. parseValue needs
 * shape to be set by deserialization and createBuffer also needs dtype, otherwise lateinit access
 * throws.
 */
package app.gesture

import com.google.gson.annotations.SerializedName

class OutputInfo {
    @SerializedName("index")
    var index: Int = 0
        private set

    @SerializedName("shape")
    private lateinit var shape: List<Int>

    @SerializedName("dtype")
    private lateinit var dtype: DataType2


    enum class DataType2 {
        @SerializedName("float32")
        FLOAT_32,

        @SerializedName("int32")
        INT_32
    }

    override fun toString(): String {
        return "PodiumOutputInfo(index=$index, shape=$shape, dtype=$dtype)"
    }

    /**
     * Only the first element of the outermost level is read. A rank-2 row is read only as an
     * IntArray: length 1 gives a scalar, length 4 gives a box as x1, y1, x2, y2, and other lengths
     * give null.
     */
    fun parseValue(data: Any): InferenceOutput? = when (shape.size) {
        1 -> when (data) {
            is IntArray -> InferenceOutput.IntOutput(data.first())
            is FloatArray -> InferenceOutput.FloatOutput(data.first())
            else -> null
        }

        2 -> ((data as? Array<*>)?.firstOrNull() as? IntArray)?.let {
            when (it.size) {
                1 -> InferenceOutput.IntOutput(it.first())
                4 -> InferenceOutput.BoundingBoxOutput(
                    x1 = it[0],
                    y1 = it[1],
                    x2 = it[2],
                    y2 = it[3],
                )
                else -> null
            }
        }
        // Rank 3 needs exactly six rows. Rows that are not IntArray are dropped, so the landmark
        // list can hold fewer than six.
        3 -> ((data as? Array<*>)?.firstOrNull() as? Array<*>)
            ?.takeIf { it.size == 6 }
            ?.mapNotNull { it as? IntArray }
            ?.let { InferenceOutput.FacialLandmarksOutput(data = it) }
        else -> null
    }

    /**
     * Ranks 2 and 3 always allocate an outer array of length 1, ignoring shape[0]. Ranks above 3,
     * or a rank of 0, fall back to an empty IntArray.
     */
    fun createBuffer(): Any = when (shape.size) {
        1 -> when (dtype) {
            DataType2.INT_32 -> IntArray(shape.first())
            DataType2.FLOAT_32 -> FloatArray(shape.first())
        }
        2 -> when (dtype) {
            DataType2.INT_32 -> arrayOf(IntArray(shape.last()))
            DataType2.FLOAT_32 -> arrayOf(FloatArray(shape.last()))
        }
        3 -> when (dtype) {
            // For shape [1, 6, 2] and int32 this gives one block of six IntArray(2) rows, which is
            // the layout parseValue's rank-3 branch accepts.
            DataType2.INT_32 -> arrayOf(Array(shape[1]) { IntArray(shape.last()) })
            DataType2.FLOAT_32 -> arrayOf(Array(shape[1]) { FloatArray(shape.last()) })
        }
        else -> IntArray(0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OutputInfo) return false

        if (index != other.index) return false
        if (shape != other.shape) return false
        if (dtype != other.dtype) return false

        return true
    }

    override fun hashCode(): Int {
        var result = index.hashCode()
        result = 31 * result + shape.hashCode()
        result = 31 * result + dtype.hashCode()
        return result
    }
}
