package app.gesture

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Class representing the action rules container
 *
 * @property podiumVersion version of the Podium Framework
 * @property rulesVersion version of the Rules JSON Schema which will be used
 * @property action identifier of the action
 * @property constants json data required for the action
 * @property callbacks declarations of the functional blocks used as parts of
 * different Podium stages
 * @property stages container of the Podium stages
 * @property captureValues values to be captured
 */
data class ActionRules(
    @SerializedName("podium_version") private val podiumVersion: String,
    @SerializedName("rules_version") private val rulesVersion: String,
    @SerializedName("action") private val action: String,
    @SerializedName("constants") val constants: List<JsonObject>,
    @SerializedName("callbacks") private val callbacks: List<String>,
    @SerializedName("stages") val stages: StageContainer,
    @SerializedName("capture") val captureValues: List<CaptureValue>
) {
    /**
     * This is the only place the private fields are exposed. The label reads ActionRulesContainer
     * rather than the class name.
     */
    override fun toString(): String {
        return "ActionRulesContainer(podiumVersion=$podiumVersion, rulesVersion=$rulesVersion, " +
            "action=$action, constants=$constants, callbacks=$callbacks, stages=$stages, " +
            "captureValues=$captureValues)"
    }
}
