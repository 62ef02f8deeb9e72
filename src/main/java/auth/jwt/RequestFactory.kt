package auth.jwt

import android.os.Build
import api.dto.LicenseActivationRequest
import api.dto.Payload
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import java.util.UUID

object RequestFactory {

    /**
     * Builds the analysis payload; the flag is sent as the text "true" or "false", not as a
     * boolean.
     */
    fun createAnalysisRequest(oneShotSignal: Boolean): Payload {
        val oneShotDetected = oneShotSignal.toString()
        return Payload(
                metaData = Payload.MetaData2(
                        eventSessionId  = OzLivenessSDK.getEventSessionId(),
                        clientInfo   = buildClientInfo(),
                        oneShotDetected = oneShotDetected
                )
        )
    }

    /**
     * Each call reads deviceUid, which also writes the id back to preferences.
     */
    fun buildClientInfo(): Payload.MetaData2.PhoneInfo =
            Payload.MetaData2.PhoneInfo(
                    brand          = manufacturer,
                    board         = Build.DEVICE ?: "",
                    hardware       = model,
                    device         = display,
                    targetSdk      = "8.7.3",
                    sdk            = Build.VERSION.SDK_INT.toString(),
                    instanceId     = deviceUid
            )

    /**
     * Three reads of deviceUid here mean three preference writes per request. appId is cut to at
     * most 256 characters of the package name.
     */
    fun buildDeviceInfo(
            productNumber: String,
            serialNumber: String,
            hardwareVersion: String
    ): LicenseActivationRequest =
            LicenseActivationRequest(
                    model           = "android",
                    version         = Build.VERSION.RELEASE,
                    androidId       = deviceUid + deviceUid,
                    // Brand falls back to the manufacturer when empty or "unknown"
                    buildNumber     = "${brand.takeIf { it.isNotEmpty() && it != "unknown" } ?: manufacturer} ${model.safe("unknown")}",
                    instanceId      = deviceUid + "",
                    productNumber   = productNumber,
                    productID       = serialNumber,
                    hardwareVersion = hardwareVersion,
                    targetSdk       = "8.7.3",
                    appId           = packageId.take(256),
                    platform        = "android"
            )

    /* ---------------------------------------------------------------------- */
    /*                               helpers                                   */
    /* ---------------------------------------------------------------------- */

    val brand: String
        get() = Build.BRAND.orEmpty()

    /**
     * Unlike brand and model, this is not guarded with orEmpty.
     */
    val display: String
        get() = Build.DISPLAY

    val model: String
        get() = Build.MODEL.orEmpty()

    /**
     * Needs the SDK context to be set up before the first read.
     */
    val packageId: String
        get() = OzLivenessSDK.requireContext.packageName

    /** Extension that returns fallback if the String is null or empty */
    private fun String?.safe(fallback: String) =
            if (this.isNullOrEmpty()) fallback else this

    /** Stored device id; generated on first use and written back on every read */
    val deviceUid: String
        get() = (PrefsStore.getString("com.zenmebex.liveness.sdk.KEY_DEVICE_UID") ?: UUID.randomUUID().toString()).also {
            // Saving on every read means the first random UUID becomes fixed for later calls, as
            // long as the preferences are not cleared.
            PrefsStore.putValues("com.zenmebex.liveness.sdk.KEY_DEVICE_UID" to it)
        }

    /** Device manufacturer */
    val manufacturer: String
        get() = Build.MANUFACTURER.orEmpty()
}
