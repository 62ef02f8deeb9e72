/*
 * Describes a JSON payload that Gson maps by the SerializedName keys: a type, folder metadata
 * about the device and session, and two maps of media tags and media metadata keyed by string.
 * Some keys carry a colon prefix, and they must match the JSON field names exactly.
 */
package api.dto

import com.google.gson.annotations.SerializedName

data class Payload(
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("folder:meta_data")
    val metaData: MetaData? = null,
    @SerializedName("media:tags")
    val mediaTags: Map<String, List<String>>? = null,
    @SerializedName("media:meta_data")
    val mediaMeta: Map<String, Map<String, String>>? = null
) {
    /**
     * No field has a default, so code that builds MetaData must pass every value, and frontCamera
     * is the only one that cannot be null.
     */
    data class MetaData(
        @SerializedName("phone_info") val phoneInfo: PhoneInfo?,
        @SerializedName("debug_type") val debugType: String?,
        @SerializedName("front_camera") val frontCamera: String,
        @SerializedName("event_session_id") val eventSessionId: String?,
    ) {
        /**
         * Every field defaults to null, so any subset of the device details can be filled in.
         */
        data class PhoneInfo(
            @SerializedName("manufacturer")
            val manufacturer: String? = null,

            @SerializedName("device")
            val device: String? = null,

            @SerializedName("model")
            val model: String? = null,

            @SerializedName("build_number")
            val buildNumber: String? = null,

            @SerializedName("version_liveness_sdk")
            val versionLivenessSDK: String? = null,

            @SerializedName("version_sdk")
            val versionAndroidSDK: String? = null,

            @SerializedName("device_id")
            val deviceId: String? = null
        )
    }

    companion object {
        /**
         * Builds a new Payload that keeps type and metaData from the given one and takes both
         * media maps from the arguments, so passing null drops them.
         */
        fun copyWithMedia(
            payload: Payload,
            mediaTags: Map<String, List<String>>?,
            mediaMeta: Map<String, Map<String, String>>?
        ): Payload {
            return Payload(
                type = payload.type,
                metaData = payload.metaData,
                mediaTags = mediaTags,
                mediaMeta = mediaMeta
            )
        }
    }
}
