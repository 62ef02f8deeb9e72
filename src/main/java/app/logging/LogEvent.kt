/*
 * Describes one analytics or log record and the nested context types it can carry, all laid out
 * for Gson. Each @SerializedName gives the JSON key, so the Kotlin names can change without
 * changing the wire format. A record keeps its event as a wire-name string from EventType;
 * toString turns it back into a readable description through fromWireName. With Gson's default
 * settings, null fields are left out, so a Context that sets only a few fields produces a small
 * JSON object. withTimestamp gives a copy with a new timestamp and leaves the original unchanged.
 */
package app.logging

import api.dto.Payload
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.zenmebex.liveness.sdk.analysis.entity.RequestResult
import com.zenmebex.liveness.sdk.customization.ABFlags
import com.zenmebex.liveness.sdk.network.model.AnalysesRequest
import com.zenmebex.liveness.sdk.screens.OpeningMethod

/**
 * id, context and the session fields are private, so outside code can read them only through Gson
 * reflection or toString; only timestamp and event are public.
 */
data class LogEvent(
    @SerializedName("record_id") private val id: String,
    @SerializedName("timemark") val timestamp: Long,
    @SerializedName("event") val event: String,
    @SerializedName("context") private val context: Context?,
    @SerializedName("session_id") private val sessionId: String,
    @SerializedName("scenario_session_id") private val scenarioSessionId: String?,
    @SerializedName("action_session_id") private val actionSessionId: String?
) {

    /**
     * Copies every field except timestamp, so the result keeps the same record_id as the source.
     * This is the same result as the generated copy(timestamp = timestamp).
     */
    fun withTimestamp(timestamp: Long): LogEvent =
        LogEvent(
            id = id,
            timestamp = timestamp,
            event = event,
            context = context,
            sessionId = sessionId,
            scenarioSessionId = scenarioSessionId,
            actionSessionId = actionSessionId
        )

    /**
     * Every field is nullable and defaults to null, so callers use named arguments to fill only
     * the fields their event needs. Since this is a data class and the fields are constructor
     * properties, its generated toString lists every field, nulls included, and LogEvent.toString
     * prints that text.
     */
    data class Context(
        @SerializedName("actions") private val actions: List<String>? = null,
        @SerializedName("current_action") private val currentAction: String? = null,
        @SerializedName("attempt_count") private val attempts: Attempts? = null,
        @SerializedName("message") private val message: String? = null,
        @SerializedName("folder_id") private val folderId: String? = null,
        @SerializedName("highlighted") private val highlighted: Boolean? = null,
        @SerializedName("payload") private val payload: Payload? = null,
        @SerializedName("analyses") private val analyses: AnalysesRequest? = null,
        @SerializedName("ml_core_type") private val mlCoreType: String? = null,
        @SerializedName("custom_models") private val customModels: List<String>? = null,
        @SerializedName("camera_info") private val cameraInfo: CameraInfo? = null,
        @SerializedName("camera_resolutions") private val cameraResolutions: List<String>? = null,
        @SerializedName("face_count") private val faceCount: Int? = null,
        @SerializedName("url") private val url: String? = null,
        @SerializedName("method") private val method: String? = null,
        @SerializedName("parameters") private val parameters: JsonObject? = null,
        @SerializedName("multipart_form_data") private val multipartFormData: Any? = null,
        @SerializedName("request_id") private val requestId: String? = null,
        @SerializedName("response") private val response: JsonElement? = null,
        @SerializedName("error_context") private val errorContext: ErrorContext? = null,
        @SerializedName("brightness") private val brightness: Float? = null,
        @SerializedName("podium_output") private val podiumOutput: Map<String, Any?>? = null,
        @SerializedName("video_md5") private val videoMD5: String? = null,
        @SerializedName("image_b64") private val imageB64: String? = null,
        @SerializedName("analysis_request") private val analysisRequest: AnalysisRequest? = null,
        @SerializedName("analysis_type") private val analysisType: String? = null,
        @SerializedName("analysis_media") private val analysisMedia: List<String>? = null,
        @SerializedName("model_name") private val modelName: String? = null,
        @SerializedName("image_info") private val imageInfo: OnDeviceImageInfo? = null,
        @SerializedName("video_info") private val videoInfo: OnDeviceVideoInfo? = null,
        @SerializedName("analysis_scores") private val scores: List<Float>? = null,
        @SerializedName("total_score") private val totalScore: Float? = null,
        @SerializedName("align_face_info") private val alignFaceInfo: AlignFaceInfo? = null,
        @SerializedName("success") private val isSuccess: Boolean? = null,
        @SerializedName("threshold") private val threshold: Double? = null,
        @SerializedName("rules_version") private val rulesVersion: String? = null,
        @SerializedName("request_result") private val requestResult: RequestResult? = null,
        @SerializedName("ab_flags") private val abFlags: ABFlags? = null,
        @SerializedName("phone_info") private val phoneInfo: Payload.MetaData.PhoneInfo? = null,
        @SerializedName("camerax_enabled") private val cameraXEnabled: Boolean? = null,
        @SerializedName("action_duration") private val actionDuration: Int? = null,
        @SerializedName("features") private val features: Features? = null
    ) {
        // Only md5 may be null here. duration, length and framesTs are required, and framesTs is
        // written as a JSON array of numbers.
        data class OnDeviceVideoInfo(
            @SerializedName("name") private val name: String,
            @SerializedName("md5") private val md5: String?,
            @SerializedName("duration") private val duration: Long,
            @SerializedName("size") private val size: String,
            @SerializedName("length") private val length: Long,
            @SerializedName("frames_ts") private val framesTs: List<Long>
        )

        // Every field is required, unlike the video variant where md5 may be null.
        data class OnDeviceImageInfo(
            @SerializedName("name") private val name: String,
            @SerializedName("md5") private val md5: String,
            @SerializedName("extension") private val extension: String,
            @SerializedName("length") private val length: Long,
            @SerializedName("size") private val size: String
        )

        // faceLandmarks is a list of lists, so Gson writes it as an array of arrays of numbers;
        // imageInfo may be null while the landmarks may not.
        data class AlignFaceInfo(
            @SerializedName("image_info") private val imageInfo: OnDeviceImageInfo?,
            @SerializedName("face_landmarks") private val faceLandmarks: List<List<Double>>
        )

        // Its A/B flags are keyed ab_flags_applied, which differs from Context's ab_flags key, so
        // both can appear in one context without clashing.
        data class Features(
            @SerializedName("ab_flags_applied") private val abFlags: ABFlags? = null,
            @SerializedName("front_camera_used") private val frontCameraUsed: Boolean? = null,
            @SerializedName("liveness_opening_method") private val openingMethod: OpeningMethod? = null,
            @SerializedName("license_type") private val licenseType: ConnectionMode? = null,
            @SerializedName("camerax_used") private val cameraxUsed: Boolean? = null,
            @SerializedName("customization_applied") private val customizationUsed: Boolean? = null,
            @SerializedName("sdk_language") private val sdkLanguage: String? = null,
            @SerializedName("podium_rules_version") private val podiumVersion: String? = null
        )

        // The fileSize key is camelCase, unlike the snake_case keys elsewhere, so JSON readers
        // must look it up under exactly that name.
        data class VideoInfo(
            @SerializedName("bitrate") private val bitrate: String?,
            @SerializedName("duration") private val duration: String?,
            @SerializedName("encoder") private val encoder: String?,
            @SerializedName("frames") private val frames: Int?,
            @SerializedName("profile") private val profile: Int?,
            @SerializedName("level") private val level: Int?,
            @SerializedName("fileSize") private val fileSize: Long?
        )

        // Holds two pairs of counters, single and common, each with a remaining_ key beside it;
        // any of the four may be left null and so left out.
        data class Attempts(
            @SerializedName("remaining_single") private val remainingSingle: Int? = null,
            @SerializedName("single") private val single: Int? = null,
            @SerializedName("remaining_common") private val remainingCommon: Int? = null,
            @SerializedName("common") private val common: Int? = null
        )

        // Sizes, sensor size and view angles use the nested IntSize and FloatPoint types; focal
        // lengths and encoders are flat lists.
        data class CameraInfo(
            @SerializedName("display_size") private val displaySize: IntSize? = null,
            @SerializedName("video_size") private val videoSize: IntSize? = null,
            @SerializedName("preview_size") private val previewSize: IntSize? = null,
            @SerializedName("sensor_size") private val sensorSize: FloatPoint? = null,
            @SerializedName("focal_lengths") private val focalLengths: List<Float>? = null,
            @SerializedName("view_angles") private val viewAngles: List<FloatPoint>? = null,
            @SerializedName("encoders") private val encoders: List<String>? = null
        ) {
            // IntSize and FloatPoint are plain classes, not data classes, so their toString is
            // Object's default. Gson still writes their private x and y through reflection.
            class IntSize(
                @SerializedName("x") private val x: Int,
                @SerializedName("y") private val y: Int
            )

            class FloatPoint(
                @SerializedName("x") private val x: Float,
                @SerializedName("y") private val y: Float
            )
        }

        // Both fields are optional, so an error can be logged with a code, a request id, both or
        // neither.
        data class ErrorContext(
            @SerializedName("request_id") private val requestId: String? = null,
            @SerializedName("error_code") private val errorCode: Int? = null
        )

        // analyses, media and folderMeta are non-null and so are always written, even if empty;
        // only folderId may be null.
        data class AnalysisRequest(
            @SerializedName("analyses") private val analyses: List<Analysis>,
            @SerializedName("media") private val media: List<Media>,
            @SerializedName("folder_meta") private val folderMeta: Map<String, String>,
            @SerializedName("folder_id") private val folderId: String?
        ) {
            data class Analysis(
                @SerializedName("type") private val type: String,
                @SerializedName("mode") private val mode: String,
                @SerializedName("media") private val media: List<String>
            )

            data class Media(
                @SerializedName("tag") private val tag: String,
                @SerializedName("path") private val path: String,
                @SerializedName("name") private val name: String
            )
        }
    }

    /**
     * wireName is the string stored in LogEvent.event and sent in JSON; description is the text
     * toString prints. Each wire name here is different, so fromWireName can resolve at most one
     * constant for a name.
     */
    enum class EventType(val wireName: String, val description: String) {
        SESSION_INIT("liveness_session_initialization", "SDK initialized"),
        CHECK_START("liveness_check_start", "Liveness check started"),
        ACTION_START("action_start", "Action started"),
        ACTION_FAILED("action_failed", "Action failed"),
        ACTION_RESTART("action_restart", "Action restarted"),
        ACTION_FINISH("action_finish", "Action finished"),
        CHECK_FINISH("liveness_check_finish", "Liveness check finished"),
        ACTION_FACE_POSITION_RECOMMENDATION("action_face_position_recommendation", "Face position recommendation"),
        ACTION_RECORD_START("action_record_start", "Action record started"),
        ACTION_RECORD_FINISH("action_record_finish", "Action record finished"),
        ACTION_RECORD_SAVED("action_record_saved", "Action record saved"),
        ACTION_PREPARING_TIMEOUT("action_preparing_timeout", "Action preparing timeout"),

        REQUEST("request", "Request"),
        RESPONSE("response", "Response"),
        ERROR("error", "Error"),
        BRIGHTNESS_CHANGED("brightness_changed", "Brightness changed"),
        CAMERA_RESOLUTIONS("camera_resolutions", "Camera resolutions"),
        LOG("log", "Log"),

        ANALYSIS_REQUEST_RUN("analysis_request_run", "Analysis launch"),
        HYBRID_ANALYSIS_START("hybrid_analysis_start", "Hybrid analysis start"),
        ON_DEVICE_ANALYSIS_START("on_device_analysis_start", "Starting the analysis"),
        ON_DEVICE_VIDEO_INFO("on_device_video_info", "Video information"),
        ON_DEVICE_IMAGE_INFO("on_device_image_info", "Image information"),
        ON_DEVICE_ALIGN_FACE("on_device_align_face", "Face alignment before starting the Biometry analysis"),
        /**
         * The wire name does not follow the constant name, so code must look this up by
         * "on_device_model_result", not "on_device_analysis_result".
         */
        ON_DEVICE_ANALYSIS_RESULT("on_device_model_result", "Analysis result"),
        ON_DEVICE_ERROR("on_device_error", "Analysis error"),

        ANALYSIS_REQUEST_RESULT("analysis_request_result", "Request result"),
        ANALYSIS_REQUEST_FAILURE("analysis_request_failure", "Request failure"),

        UPDATE_AB_FLAGS("update_ab_flags", "Update AB flags"),
        /**
         * The wire name carries a "_result" suffix that the constant name lacks.
         */
        EMULATOR_CHECKER("emulator_checker_result", "Emulator checker result");

        companion object {
            /**
             * Scans a fresh array from values() on each call and matches wire names exactly, with
             * case counted. For example, "action_start" gives ACTION_START. A name with no match,
             * such as "Action_Start", makes first throw NoSuchElementException.
             */
            fun fromWireName(value: String): EventType {
                return values().first { it.wireName == value }
            }
        }
    }

    /**
     * Replaces the generated data class toString, so id, timestamp and the session ids are not
     * printed. For event "action_finish" with a null context, the result is "Action finished\n".
     * An event string that is not a known wire name makes this throw through fromWireName.
     */
    override fun toString(): String = StringBuilder()
        .append(EventType.fromWireName(event).description)
        .appendLine()
        .run { if (context != null) append("context:").append(context) else this }
        .toString()
}
