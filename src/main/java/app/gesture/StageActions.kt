/*
 * Carries two lists of CaptureAction, positive and negative, each parsed from JSON through
 * PodiumCallbacksAdapter. Both are lateinit, so toString, equals and hashCode throw unless both
 * keys were read.
 */
package app.gesture

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zenmebex.liveness.sdk.podium.entity.PodiumCallbacksAdapter

class StageActions {
    @SerializedName("positive")
    @JsonAdapter(PodiumCallbacksAdapter::class)
    lateinit var positive: List<CaptureAction>
        private set

    @SerializedName("negative")
    @JsonAdapter(PodiumCallbacksAdapter::class)
    lateinit var negative: List<CaptureAction>
        private set

    override fun toString(): String {
        return "StageActions(positive=$positive, negative=$negative)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StageActions) return false
        val another = other
        // List equality depends on order, so the same actions in a different sequence make two
        // instances unequal.
        if (positive != another.positive) return false
        if (negative != another.negative) return false
        return true
    }

    override fun hashCode(): Int {
        var result = positive.hashCode()
        result = 31 * result + negative.hashCode()
        return result
    }
}
