/*
 * Builds the request bodies the SDK sends: analysis metadata, license activation data and meter
 * attribute increments. Each is filled from android.os.Build fields, the package name and a device
 * id persisted through PrefsStore. Because every builder reads deviceUid, the first call on fresh
 * preferences creates and stores that id.
 */
package auth.jwt

import android.os.Build
import api.dto.IncrementAttributesRequest
import api.dto.LicenseActivationRequest
import api.dto.Payload
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import java.util.UUID

object RequestFactory {

    fun createAnalysisRequest(oneShotSignal: Boolean): Payload {
        // The flag is sent as the text "true" or "false" in the frontCamera field.
        val oneShotDetected = oneShotSignal.toString()
        // This factory always leaves debugType null.
        return Payload(
                metaData = Payload.MetaData(
                        eventSessionId  = OzLivenessSDK.eventSessionId,
                        phoneInfo   = buildClientInfo(),
                        frontCamera = oneShotDetected,
                        debugType = null
                )
        )
    }

    /**
     * Each call reads deviceUid and so also writes that id back to preferences.
     */
    fun buildClientInfo(): Payload.MetaData.PhoneInfo =
            Payload.MetaData.PhoneInfo(
                    manufacturer          = manufacturer,
                    device         = Build.DEVICE ?: "",
                    model       = model,
                    buildNumber         = display,
                    versionLivenessSDK      = "8.7.3",
                    versionAndroidSDK            = Build.VERSION.SDK_INT.toString(),
                    deviceId     = deviceUid
            )

    /**
     * The parameters land in differently named fields: productNumber goes to productId,
     * serialNumber to key and hardwareVersion to accountId. The fingerprint is the device id
     * written twice, the same value buildMeterAttributeRequest sends. For example, brand
     * "unknown", manufacturer "Maker" and an empty model give the hostname "Maker unknown". The
     * package name is cut to its first 256 characters.
     */
    fun buildDeviceInfo(
            productNumber: String,
            serialNumber: String,
            hardwareVersion: String
    ): LicenseActivationRequest =
            LicenseActivationRequest(
                    os           = "android",
                    osVersion         = Build.VERSION.RELEASE,
                    fingerprint       = deviceUid + deviceUid,
                    // Brand falls back to the manufacturer when empty or "unknown"
                    hostname     = "${brand.takeIf { it.isNotEmpty() && it != "unknown" } ?: manufacturer} ${model.safe("unknown")}",
                    userHash      = deviceUid + "",
                    productId   = productNumber,
                    key       = serialNumber,
                    accountId = hardwareVersion,
                    releaseVersion       = "8.7.3",
                    releaseChannel           = packageId.take(256),
                    releasePlatform        = "android"
            )

    /** One use of a meter attribute, counted for this device (the fingerprint sent at activation). */
    fun buildMeterAttributeRequest(productId: String, accountId: String) =
            IncrementAttributesRequest(deviceUid + deviceUid, productId, accountId)

    /* ---------------------------------------------------------------------- */
    /*                               helpers                                   */
    /* ---------------------------------------------------------------------- */

    val brand: String
        get() = Build.BRAND.orEmpty()

    val display: String
        get() = Build.DISPLAY

    /**
     * A missing model becomes an empty string, which the hostname then shows as "unknown".
     */
    val model: String
        get() = Build.MODEL.orEmpty()

    /**
     * This reads the SDK context, as deviceUid does through PrefsStore.
     */
    val packageId: String
        get() = OzLivenessSDK.requireContext.packageName

    /** Extension that returns fallback if the String is null or empty */
    private fun String?.safe(fallback: String) =
            if (this.isNullOrEmpty()) fallback else this

    /** Stored device id; generated on first use and written back on every read */
    val deviceUid: String
        get() = (PrefsStore.getString("com.zenmebex.liveness.sdk.KEY_DEVICE_UID") ?: UUID.randomUUID().toString()).also {
            // On the first read, this write is what keeps the newly generated id, so later reads
            // return the same value.
            PrefsStore.putValues("com.zenmebex.liveness.sdk.KEY_DEVICE_UID" to it)
        }

    /** Device manufacturer */
    val manufacturer: String
        get() = Build.MANUFACTURER.orEmpty()
}
