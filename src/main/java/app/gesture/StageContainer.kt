/*
 * Holds the three stages named start, reset and gesture, each deserialized from the JSON key of
 * the same name into a Stage.
 */
package app.gesture

import com.google.gson.annotations.SerializedName

class StageContainer {
    @SerializedName("start")
    lateinit var start: Stage
        private set

    @SerializedName("reset")
    lateinit var reset: Stage
        private set

    @SerializedName("gesture")
    lateinit var gesture: Stage
        private set

    override fun toString(): String {
        return "StageContainer(start=" + start + ", reset=" + reset + ", gesture=" + gesture + ")"
    }

    /**
     * Equality and hashing recurse through each Stage down to its rules and sub-rules. They throw
     * if any of the three stages was never set.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StageContainer) return false
        val another = other
        if (start != another.start) return false
        if (reset != another.reset) return false
        if (gesture != another.gesture) return false
        return true
    }

    override fun hashCode(): Int {
        var result = start.hashCode()
        result = 31 * result + reset.hashCode()
        result = 31 * result + gesture.hashCode()
        return result
    }
}
