/*
 * Holds one JSON-defined check: the outputs to read, the transformations applied to them, a
 * comparison operator and threshold, keys naming a hint message and an animation, and optional
 * nested rules of the same type. The transformation list and the operator are parsed by custom
 * adapters. actionHintResId turns the message key into a string resource. toActionIcon builds on
 * it, pairing that resource with an icon picked from the SDK's current face-frame customization.
 */
package app.gesture

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.podium.entity.OperatorAdapter
import com.zenmebex.liveness.sdk.podium.entity.TransformationsAdapter

class Rule {
    @SerializedName("output")
    lateinit var output: List<String>
        private set

    @SerializedName("transformation")
    @JsonAdapter(TransformationsAdapter::class)
    lateinit var transformation: List<Metric>
        private set

    /**
     * Stays null when the JSON has no operator, and hashCode then counts it as 0.
     */
    @SerializedName("operator")
    @JsonAdapter(OperatorAdapter::class)
    var operator: ComparisonOperator? = null
        private set

    /**
     * Keeps 0 when the key is absent, since the class has a no-argument constructor that runs the
     * initializer.
     */
    @SerializedName("threshold")
    var threshold: Float = 0f
        private set

    @SerializedName("message_key")
    private lateinit var message_key: String

    @SerializedName("animation_key")
    private var animation_key: String? = null

    /**
     * Nested rules, null rather than empty when the key is absent. equals compares them
     * recursively through List equality.
     */
    @SerializedName("sub_rules")
    private var sub_rules: List<Rule>? = null

    val subRules
        get() = sub_rules

    val messageKey
        get() = message_key

    /**
     * Looks up the string resource for message_key by exact string match. Any key outside the
     * listed ones yields null, which also makes toActionIcon return null.
     */
    val actionHintResId: Int?
        get() {
            return when (message_key) {
                "nonuniform_lighting" -> R.string.action_hint_nonuniform_lightning
                "not_frontal_down" -> R.string.action_hint_not_frontal_down
                "low_confidence" -> R.string.action_hint_low_confidence
                "too_far" -> R.string.action_hint_too_far
                "overexposed_face_and_background" -> R.string.action_hint_overexposed_face_and_background
                "overexposed_face" -> R.string.action_hint_overexposed_face
                "not_central_x" -> R.string.action_hint_not_central_x
                "not_central_y" -> R.string.action_hint_not_central_y
                "too_close" -> R.string.action_hint_too_close
                "too_many_faces" -> R.string.action_hint_too_many_faces
                "not_frontal_left_right" -> R.string.action_hint_not_frontal_left_right
                "blur" -> R.string.action_hint_blur
                "blink_or_underexposed_face" -> R.string.action_hint_blink_or_underexposed_face
                "blink" -> R.string.action_hint_blink
                "smile" -> R.string.action_hint_smile
                "dark_background" -> R.string.action_hint_dark_background
                "object_on_face" -> R.string.action_hint_object_on_face
                "smile_later" -> R.string.action_hint_smile_later
                "object_or_blur" -> R.string.action_hint_object_or_blur
                "object_or_overexposed_face" -> R.string.action_hint_object_or_overexposed_face
                "not_frontal_up" -> R.string.action_hint_not_frontal_up
                "object_or_light_or_shadow_on_face" -> R.string.action_hint_object_or_light_or_shadow_on_face
                "bright_background" -> R.string.action_hint_bright_background
                "overexposed_face_and_dark_background" -> R.string.action_hint_overexposed_face_and_dark_background
                "no_face_and_dark" -> R.string.action_hint_no_face_and_dark
                "underexposed_face" -> R.string.action_hint_underexposed_face
                "object_or_underexposed_face" -> R.string.action_hint_object_or_underexposed_face
                "no_face" -> R.string.action_hint_no_face
                else -> null
            }
        }

    /**
     * Returns null whenever the message key has no hint resource, regardless of animation_key.
     * Otherwise the icon set is read from the global SDK config at call time, so the current
     * customization is used. An absent or unlisted animation_key gives a hint with a null icon.
     */
    fun toActionIcon(): CaptureResult.HintState? {
        return actionHintResId?.let { id ->
            CaptureResult.HintState(
                messageResId = id,
                icon = OzLivenessSDK.config.customization.faceFrameCustomization.visualization.icons.let {
                    // Horizontal shifts cross over: shift_left picks fadeRight and shift_right
                    // picks fadeLeft. shift_up and shift_down pick fadeUp and fadeDown.
                    when (animation_key) {
                        "tilt_up" ->
                            it.arrowUp
                        "turn_right" ->
                            it.arrowRight
                        "open_eyes" ->
                            it.openEyeWide
                        "turn_left" ->
                            it.arrowLeft
                        "tilt_down" ->
                            it.arrowDown
                        "occlusion" ->
                            it.accessories
                        "no_smile" ->
                            it.fromSmile
                        "light_off" ->
                            it.lightOff
                        "light_on" ->
                            it.lightOn
                        "zoom_out" ->
                            it.zoomOut
                        "shift_up" ->
                            it.fadeUp
                        "zoom_in" ->
                            it.zoomIn
                        "shift_left" ->
                            it.fadeRight
                        "shift_down" ->
                            it.fadeDown
                        "shift_right" ->
                            it.fadeLeft
                        else -> null
                    }
                },
            )
        }
    }

    override fun toString(): String {
        return "Rule(output=$output, transformation=$transformation, operator=$operator, threshold=$threshold, " +
                "message_key=$message_key, animation_key=$animation_key, sub_rules=$sub_rules)"
    }

    /**
     * Compares every field, including nested sub_rules. Reading the lateinit output,
     * transformation or message_key throws if deserialization left them unset, and the same holds
     * for hashCode and toString.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Rule) return false
        val another = other
        if (output != another.output) return false
        if (transformation != another.transformation) return false
        if (operator != another.operator) return false
        if (threshold.compareTo(another.threshold) != 0) return false
        if (message_key != another.message_key) return false
        if (animation_key != another.animation_key) return false
        if (sub_rules != another.sub_rules) return false
        return true
    }

    /**
     * Nullable fields add 0 when null, matching equals, where two nulls count as equal.
     */
    override fun hashCode(): Int {
        var result = output.hashCode()
        result = 31 * result + transformation.hashCode()
        result = 31 * result + if (operator == null) 0 else operator.hashCode()
        // floatToIntBits makes 0.0 and -0.0 hash differently and maps every NaN to the same bits.
        result = 31 * result + java.lang.Float.floatToIntBits(threshold)
        result = 31 * result + message_key.hashCode()
        result = 31 * result + if (animation_key == null) 0 else animation_key.hashCode()
        result = 31 * result + if (sub_rules == null) 0 else sub_rules.hashCode()
        return result
    }
}
