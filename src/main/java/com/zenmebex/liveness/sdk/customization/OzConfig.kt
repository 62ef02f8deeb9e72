package com.zenmebex.liveness.sdk.customization

import android.os.Build
import android.util.Size
import app.logging.LogLevel
import app.logging.Logger
import app.json.gson
import app.podium.PodiumRules
import auth.jwt.PrefsStore
import com.google.gson.JsonParser
import com.zenmebex.liveness.sdk.core.ErrorHandler
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAttemptsSettings
import com.zenmebex.liveness.sdk.core.model.OzLocalizationCode
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.logging.OzLogging
import com.zenmebex.liveness.sdk.network.OzConnection
import java.util.Locale

/**
 * Accepts and process settings required to run the check
 * in a customer application.
 *
 * SDK configuration is done at the matching object parameters.
 */
class OzConfig(
    private val preferences: PrefsStore = PrefsStore,
    private val ozLogger: Logger = Logger
) {
    /**
     * Allows displaying debug graphs.
     *
     * (Optional)
     */
    var allowDebugVisualization: Boolean = false

    /**
     * Number of attempts to complete the action.
     */
    var attemptSettings: OzAttemptsSettings? = null

    /**
     * Address of the VideoLink cloud.
     */
    @Deprecated(
        message = "Use method setApiConnection to setup connection",
        replaceWith = ReplaceWith("setApiConnection(connection)", "com.zenmebex.liveness.sdk.core.OzLivenessSDK")
    )
    var baseURL: String? = null

    /**
     * Time to perform face positioning scanning, in seconds.
     */
    var faceAlignmentTimeout: Long? = null

    /**
     * Allows undoing customer's error handling implementation.
     *
     * @see `com.zenmebex.liveness.sdk.exceptions.OzExceptionTypes.ISSUE_ERROR`
     */
    var livenessErrorCallback: ErrorHandler? = null

    /**
     * Configuration method for setting the interface language.
     *
     * Property in the [`ConstructorLocalization`](x-source-tag://ConstructorLocalization)
     * object allows setting the interface language.
     *
     * @see `localization` property in the [`OzConfig`](x-source-tag://OzConfig) object
     */
    var locale: Locale? = null

    /**
     * Interface language code.
     */
    var localizationCode: OzLocalizationCode? = null
        set(value) {
            // Keeps locale in step with the code: assigning null here also clears any locale set
            // directly.
            locale = value?.locale
            field = value
        }

    /**
     * Unique access token.
     *
     * This is a field for service token only.
     *
     * Token received in the `/locations/{locationUUID}/service_tokens/`
     * method can be used to unlock the API.
     *
     * Get the *YOUR_LOCATION_UUID* value from the VideoLink
     * in the **Account Settings** section.
     */
    @Deprecated(
        message = "Use method setApiConnection to setup connection",
        replaceWith = ReplaceWith("setApiConnection(connection)", "com.zenmebex.liveness.sdk.core.OzLivenessSDK")
    )
    var permanentAccessToken: String? = null
        set(value) {
            // Throws even when the value is null, so clearing the token also needs baseURL set
            // first. Only a non-null token replaces the API connection, and that connection is
            // built from the baseURL held at this moment, so changing baseURL later has no effect
            // on it.
            if (baseURL == null) throw OzException("Set baseURL first")
            if (value != null) {
                baseURL!!.let {
                    OzLivenessSDK.setApiConnection(OzConnection.fromServiceToken(it, value))
                }
            }
            field = value
        }

    private var selfieLengthOverride: Int? = null

    /**
     * Maximum selfie capture time.
     *
     * @see `selfieLengthFromLicense` property in the [OzConfig](x-source-tag://OzConfig) object
     */
    var selfieLength: Int
        get() = this.selfieLengthOverride ?: abFlags.shortActionDuration ?: selfieLengthFromLicense ?: 700
        set(value) {
            // Only explicit assignments are range-checked, so 499 or 5001 throws
            // IllegalArgumentException.
            require(value in 500..5000) { "Please specify the value within 500-5000 (ms)" }
            selfieLengthOverride = value
        }

    /**
     * Video ACTION length. License property.
     *
     * Value from the `/license` request.
     */
    @Deprecated("Will be removed after the last license with this field expires")
    internal var selfieLengthFromLicense: Int? = null

    /**
     * Using the main camera in CameraX mode.
     */
    var useMainCamera: Boolean = false

    /**
     * User interface constructor.
     *
     * Contains regular fields for all the properties related to the [`UICustomization`](x-source-tag://UICustomization) interface.
     */
    var customization = UICustomization()

    /**
     * Detailed SDK logging settings.
     *
     * If the [`enabled`](x-source-tag://OzLogging#enabled) property is set to `true`,
     * log files are saved to the path specified in the [`localPath`](x-source-tag://OzLogging#localPath) property.
     *
     * @see the [`OzLogging`](x-source-tag://OzLogging) object for more information
     */
    var logging: OzLogging = OzLogging()
        set(value) {
            ozLogger.config = value
            field = value
        }

    /**
     * Configuration parameters that define the behavior of supplementary media upload requests.
     */
    var uploadMediaSettings = OzUploadMediaSettings(
        attemptsCount = 2,
        attemptsTimeout = 0
    )

    /**
     * Starts empty, so every flag-backed getter below falls back to its default until
     * updateABFlags runs.
     */
    internal var abFlags: ABFlags = ABFlags()
        private set

    /**
     * Throws if the stored config is missing or is not a JSON object. The result is the member's
     * JSON text, so a string value keeps its quotes, for example "\"on\"" rather than "on".
     */
    internal fun getABConfigForKey(key: String): String? = JsonParser.parseString(
        preferences.getString("com.zenmebex.liveness.sdk.KEY_AB_TESTING_CONFIGS")
    ).asJsonObject[key]?.toString()

    /**
     * Enabled below API 33 and on API 33 except the two listed models. Any API above 33 yields
     * false. updateABFlags may later overwrite this.
     */
    var optimizeSemiPlanar = run {
        val isNotApi33 = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        val sdkInt = Build.VERSION.SDK_INT
        val isApi33ButAllowedModel = sdkInt == Build.VERSION_CODES.TIRAMISU && Build.MODEL !in listOf("Pixel 4a", "Pixel 4 XL")

        isNotApi33 || isApi33ButAllowedModel
    }

    /**
     * Every unset flag falls back to the default written after the elvis operator.
     */
    internal val cameraXEnabled
        get() = abFlags.cameraXEnabled ?: false

    /**
     * Video bit rate in Bps (Bits per second).
     */
    val bitrate
        get() = abFlags.recordSettings?.bitrate ?: 10_000_000

    /**
     * Defines whether we should disallow the use of multiple buffer consumers.
     */
    val disallowMultipleOutputs
        get() = abFlags.disallowMultipleOutputs ?: true

    internal val encodersBanned
        get() = abFlags.encodersBanned ?: listOf()

    /**
     * Native NV encoding of video stream.
     */
    val nativeNV: Boolean
        get() = abFlags.cameraConfiguration?.nativeNV ?: false

    /**
     * Video stream orientation.
     */
    val orientation
        get() = abFlags.cameraConfiguration?.orientation

    /**
     * Camera preview rotation second option.
     */
    val previewRotation
        get() = abFlags.cameraConfiguration?.previewRotation

    internal val renderScriptEnabled
        get() = abFlags.renderScriptEnabled ?: true

    /**
     * Resolution of recorded video in pixels.
     */
    val resolution
        get() = abFlags.recordSettings?.resolution?.let {
            // Normalizes to landscape with the longer side as width, so 720x1280 becomes 1280x720.
            // Equal sides go through the else branch unchanged.
            when {
                it.width > it.height -> Size(it.width, it.height)
                else -> Size(it.height, it.width)
            }
        }

    /**
     * Sending a video shot if the action was failed.
     */
    val saveFailedActionVideo
        get() = abFlags.saveFailedActionVideo ?: false

    /**
     * Sending best image.
     */
    val sendBestShot
        get() = abFlags.sendBestShot ?: false

    /**
     * Sending image via oz-detector.
     */
    val sendOnDeviceFrames
        get() = abFlags.sendOnDeviceFrames ?: false

    /**
     * Swapping V and U channels in CameraX mode.
     */
    val swapUV
        get() = abFlags.cameraConfiguration?.swapUV ?: true

    internal fun updateABFlags(abFlags: ABFlags?) {
        // A null argument leaves the current flags and stored config untouched.
        abFlags ?: return
        // Each side effect runs only for fields present in the new flags. Absent fields keep their
        // earlier effect: a previous log level or optimizeSemiPlanar value is not reset.
        abFlags.attemptsCount?.let { attemptSettings = OzAttemptsSettings(it.single, it.common) }
        // An unparsable level falls back to ERROR rather than leaving the previous level.
        abFlags.logLevel?.let { ozLogger.minLevel = LogLevel.parse(it) ?: LogLevel.ERROR }
        abFlags.podiumRules?.let { PodiumRules.updateRules(it) }
        abFlags.optimizeSemiPlanar?.let { optimizeSemiPlanar = it }
        // Replaces the whole flag set, so fields missing from the new object revert to getter
        // defaults.
        this.abFlags = abFlags
        // Persisted without podiumRules, so the stored copy read by getABConfigForKey never
        // contains them.
        preferences.putValues("com.zenmebex.liveness.sdk.KEY_AB_TESTING_CONFIGS" to gson.toJson(abFlags.copy(podiumRules = null)))
    }
}
