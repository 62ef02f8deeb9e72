/*
 * Groups a list of rules with a logic operator, read through UnionOperatorAdapter, and the
 * StageActions attached to the stage, all filled from JSON. All three fields are lateinit, so
 * toString, equals and hashCode throw if the JSON omitted any of them.
 */
package app.gesture

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zenmebex.liveness.sdk.podium.entity.UnionOperatorAdapter

class Stage {
    @SerializedName("union_operation")
    @JsonAdapter(UnionOperatorAdapter::class)
    lateinit var operation: LogicOperator
        private set

    @SerializedName("actions")
    lateinit var actions: StageActions
        private set

    @SerializedName("rules")
    lateinit var rules: List<Rule>
        private set

    override fun toString(): String {
        return "Stage(operation=" + operation + ", actions=" + actions + ", rules=" + rules + ")"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Stage) return false
        val another = other
        // operation is compared by reference (!==), not by equals. actions and rules use
        // structural equality.
        if (operation !== another.operation) return false
        if (actions != another.actions) return false
        if (rules != another.rules) return false
        return true
    }

    override fun hashCode(): Int {
        var result = operation.hashCode()
        result = 31 * result + actions.hashCode()
        result = 31 * result + rules.hashCode()
        return result
    }
}
