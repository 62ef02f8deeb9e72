package app.gesture

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zenmebex.liveness.sdk.podium.entity.TransformationsAdapter

/**
 * Represents a single capture value
 *
 * @property output output identifier
 * @property length output length
 * @property insert_policy policy for forming the output
 * @property transformation transformations that might be applied to the output
 */
data class CaptureValue(
    @SerializedName("output") val output: String,
    @SerializedName("length") val length: Int,
    @SerializedName("insert_policy") val insert_policy: String,
    @SerializedName("transformation")
    @JsonAdapter(TransformationsAdapter::class) val transformation: List<Metric>
) {

    companion object {

        /**
         * This builds a new value with every field copied except transformation, which is
         * replaced. It behaves the same as copy(transformation = transformation).
         */
        fun withTransformation(captureValue: CaptureValue, transformation: List<Metric>): CaptureValue {
            return CaptureValue(
                output = captureValue.output,
                length = captureValue.length,
                insert_policy = captureValue.insert_policy,
                transformation = transformation
            )
        }
    }
}
