/*
 * Holds feature flags deserialized from JSON with Gson. Each property is filled from the key in
 * its @SerializedName, so a property can be renamed safely, but editing a key string stops it from
 * matching. The nested classes model the JSON objects that sit under attempts_count,
 * record_settings, podium_rules and camera_configuration. Top-level properties are nullable and
 * default to null, so callers must read null as "not set".
 */
package com.zenmebex.liveness.sdk.customization

import com.google.gson.annotations.SerializedName

data class ABFlags(
    @SerializedName("attempts_count")
    val attemptsCount: AttemptsCount? = null,
    @SerializedName("short_action_duration")
    val shortActionDuration: Int? = null,
    @SerializedName("log_level")
    val logLevel: String? = null,
    @SerializedName("record_settings")
    val recordSettings: RecordSettings? = null,
    @SerializedName("save_failed_align_video")
    val saveFailedAlignVideo: Boolean? = null,
    @SerializedName("save_failed_action_video")
    val saveFailedActionVideo: Boolean? = null,
    @SerializedName("disable_mediarecorder")
    val disallowMultipleOutputs: Boolean? = null,
    @SerializedName("optimize_semi_planar")
    val optimizeSemiPlanar: Boolean? = null,
    @SerializedName("send_best_shot")
    val sendBestShot: Boolean? = null,
    @SerializedName("send_ondevice_frames")
    val sendOnDeviceFrames: Boolean? = null,
    @SerializedName("podium_rules")
    val podiumRules: PodiumRules? = null,
    @SerializedName("camerax_enabled")
    val cameraXEnabled: Boolean? = null,
    @SerializedName("camera_configuration")
    val cameraConfiguration: CameraConfiguration? = null,
    @SerializedName("encoders_disabled")
    val encodersBanned: List<String?>? = null,
    @SerializedName("renderscript_enabled")
    val renderScriptEnabled: Boolean? = null
) {

    data class AttemptsCount(
        @SerializedName("common")
        val common: Int?,
        @SerializedName("single")
        val single: Int?
    )

    data class RecordSettings(
        @SerializedName("bitrate")
        val bitrate: Int?,
        @SerializedName("resolution")
        val resolution: Resolution?
    ) {

        data class Resolution(
            @SerializedName("width")
            val width: Int,
            @SerializedName("height")
            val height: Int
        )
    }
    /**
     * Stores the base_64 text exactly as received; nothing here decodes it.
     */
    data class PodiumRules(
        @SerializedName("version")
        val version: String,
        @SerializedName("base_64")
        val base64: String
    )

    /**
     * Every field defaults to null, so an instance can be built from only the keys that are
     * present.
     */
    data class CameraConfiguration(
        @SerializedName("orientation")
        val orientation: Int? = null,
        @SerializedName("preview_rotation")
        val previewRotation: Int? = null,
        @SerializedName("native_nv")
        val nativeNV: Boolean? = null,
        @SerializedName("swap_uv")
        val swapUV: Boolean? = null
    )
}
