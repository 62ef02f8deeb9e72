/*
 * Loads a license from raw resources or files, verifies it, keeps the first valid payload, and
 * exposes the connection mode and feature flags it grants. For online licenses it activates the
 * device with a server and validates the signed activation token. It then checks suspension,
 * expiry, allowed app ids and meter attribute limits, and schedules meter attribute increments in
 * the background. loadLicense must succeed before the feature getters or checkOnlineLicense can
 * work, because it sets the shared license, lastError and onlineApi fields. Preferences keep the
 * license key and a per-device increment flag across runs.
 */
package license

import android.content.Context
import android.util.Base64
import app.json.DispatcherHolder
import app.logging.ConnectionMode
import app.logging.Logger
import api.ApiFactory
import api.OnlineApi
import api.dto.MeterAttribute
import api.dto.OnlineLicenseFeatures
import api.dto.OnlineLicensePayload
import auth.jwt.PrefsStore
import auth.jwt.RequestFactory
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.zenmebex.liveness.sdk.core.NativeLibWrapper
import com.zenmebex.liveness.sdk.customization.OzConfig
import com.zenmebex.liveness.sdk.exceptions.LicenseException
import com.zenmebex.liveness.sdk.exceptions.NoNetworkException
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.security.LicenseSource
import com.zenmebex.liveness.sdk.security.model.LicensePayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileNotFoundException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException

// Loads the license, checks it online and exposes the settings it grants
internal class LicenseManager(
    private val coroutineScope: CoroutineScope,
    private val config: OzConfig,

    private val apiFactory: ApiFactory = ApiFactory,
    internal val preferences: PrefsStore = PrefsStore,
    private val deviceInfo: RequestFactory = RequestFactory,
    private val nativeLibWrapper: NativeLibWrapper = NativeLibWrapper,
    private val ozLogger: Logger = Logger,

    private val licensePayloadValidator: LicenseVerifier = LicenseVerifier,
    private val sdkDispatchers: DispatcherHolder = DispatcherHolder()
) {
    /**
     * One parser reads the license envelope, its decoded payload and the online token data.
     */
    private val gson = Gson()
    /**
     * Set only when the loaded license has an online config and API creation did not throw; if it
     * stays null, checkOnlineLicense fails with an unknown-error OzException.
     */
    private var onlineApi: OnlineApi? = null

    /**
     * Holds the most recent load failure; ensureLicense puts its message in the exception it
     * throws while no license is loaded.
     */
    private var lastError: Throwable? = null

    /**
     * Null until a load succeeds; each load resets it to null first, so a failed reload leaves no
     * license.
     */
    private var license: LicensePayload? = null

    /**
     * Guard for the feature getters and findOnlineLicense; the message falls back to an init hint
     * when no load error has been recorded.
     */
    fun ensureLicense() {
        if (license == null) {
            throw LicenseException(
                "License is not initialized (${lastError?.message ?: "Call 'OzLivenessSDK.init before using SDK"})"
            )
        }
    }

    /**
     * Every source is loaded, even after one has succeeded; the first success in sorted order
     * wins, and if none succeed, all failure messages are joined into one LicenseException.
     */
    internal fun loadLicense(context: Context, licenseSources: List<LicenseSource>, securityKey: String?): LicensePayload =
        runCatching {
            license = null

            if (licenseSources.isEmpty()) throw LicenseException("App must have a license")

            // Booleans sort false before true, and the sort is stable, so file paths come first
            // and resource ids last. For example, [Asset(5), File("a")] becomes [File("a"),
            // Asset(5)].
            val lastLicenseSourceLoadResults = licenseSources
                .sortedBy { it is LicenseSource.LicenseAssetId } // path -> raw/id
                .map {
                    loadLicenseSource(context, it, securityKey)
                }

            lastLicenseSourceLoadResults.firstOrNull {
                it.isSuccess
            }?.getOrNull()
                ?: throw LicenseException(
                    lastLicenseSourceLoadResults.joinToString {
                        // Only reached when every result failed, so each entry has an exception; a
                        // null message turns into the text "null".
                        it.exceptionOrNull().let { e -> ((e as? LicenseException)?.message ?: e?.message).toString() }
                    }
                )
        }.onSuccess {
            // Side effects run only on success: the license is stored and the selfie length is
            // copied into the config.
            license = it
            config.selfieLengthFromLicense = it.configs?.shortActionDuration
            // A failure to build the online API is swallowed here and surfaces later in
            // checkOnlineLicense.
            it.configs?.onlineLicense?.let { onlineLicense ->
                onlineApi = runCatching {
                    apiFactory.createConfigApi(onlineLicense.apiUrl ?: "https://api.cryptlex.com")
                }.getOrNull()
            }
        }.onFailure {
            // Recorded so that ensureLicense can report why there is no license.
            lastError = it
        }.getOrThrow()

    /**
     * Returns a Result holding the verified payload, or a LicenseException describing why this one
     * source failed.
     */
    private fun loadLicenseSource(context: Context, licenseSource: LicenseSource, securityKey: String?) =
        runCatching {
            // A resource id of 0 counts as not found, and so does an empty file; a missing file
            // throws FileNotFoundException, which is mapped below.
            val licenseText = when (licenseSource) {
                is LicenseSource.LicenseAssetId ->
                    context.resources?.takeIf { licenseSource.id != 0 }
                        ?.openRawResource(licenseSource.id)?.readBytes()?.toString(Charsets.UTF_8)
                        ?: throw LicenseException("License error. License not found")
                is LicenseSource.LicenseFilePath ->
                    File(licenseSource.path).readBytes().takeIf { it.isNotEmpty() }?.toString(Charsets.UTF_8)
                        ?: throw LicenseException("License error. License at ${licenseSource.path} not found")
            }
            // Null for resource sources, so error messages leave out the " at <path>" part.
            val licensePath = (licenseSource as? LicenseSource.LicenseFilePath)?.path
            // The license text is a JSON envelope whose payloadB64 field holds Base64 without line
            // breaks; the decoded text is the payload JSON.
            val newLicense = gson.fromJson(licenseText, LicenseData::class.java)
            val payloadString = String(Base64.decode(newLicense.payloadB64, Base64.NO_WRAP), Charsets.UTF_8)
            val payload = gson.fromJson(payloadString, LicensePayload::class.java)
            // A LicenseException thrown here passes through recoverCatching unchanged; any other
            // exception becomes an "invalid format" error.
            licensePayloadValidator.verify(payload, context.packageName, licensePath, securityKey)

            // The native check gets the whole envelope, not just the payload; a false result
            // becomes an "invalid format" LicenseException.
            nativeLibWrapper.checkLicense(newLicense).takeIf { it }
                ?: throw LicenseException(
                    "License error. Cannot parse license${licensePath?.let { " at $it" } ?: ""}, invalid format"
                )

            payload
        }.recoverCatching {
            val licensePath = (licenseSource as? LicenseSource.LicenseFilePath)?.path
            // Every failure leaves this source as a LicenseException, so loadLicense can join the
            // messages uniformly.
            throw when (it) {
                is FileNotFoundException -> LicenseException("License error. License at $licensePath not found")
                is JsonSyntaxException ->
                    LicenseException("License error. Cannot parse license${licensePath?.let { " at $it" } ?: ""}, invalid format (${it.message})")
                is LicenseException -> it
                else -> LicenseException("License error. Cannot parse license${licensePath?.let { " at $it" } ?: ""}, invalid format (${it.message})")
            }
        }

    /**
     * Does not call ensureLicense, so it returns OFFLINE when no license is loaded; an online
     * config takes precedence over a master key.
     */
    internal val type: ConnectionMode
        get() = when {
            license?.configs?.onlineLicense != null -> ConnectionMode.ONLINE
            license?.configs?.masterLicenceKey != null -> ConnectionMode.MASTER
            else -> ConnectionMode.OFFLINE
        }

    /**
     * Like the other feature getters, this throws LicenseException before a successful load; a
     * missing flag counts as false.
     */
    internal val hasWatermark: Boolean
        get() {
            ensureLicense()
            return license?.features?.watermark == true
        }

    internal val hasCustomLogo: Boolean
        get() {
            ensureLicense()
            return license?.configs?.customLogo ?: false
        }

    /**
     * Unlike the other flags, this one defaults to true when the license omits it.
     */
    internal val showVersionNumber: Boolean
        get() {
            ensureLicense()
            return license?.features?.showVersionNumber ?: true
        }

    internal val hasOnDeviceLiveness: Boolean
        get() {
            ensureLicense()
            return license?.features?.onDeviceLiveness == true
        }

    internal val isOnlineLicense: Boolean
        get() {
            ensureLicense()
            return license?.configs?.onlineLicense != null
        }

    /**
     * Throws through ensureLicense when no license is loaded; inside checkOnlineLicense that
     * becomes an unknown-error OzException.
     */
    private fun findOnlineLicense(): LicensePayload.OnlineLicense? {
        ensureLicense()
        return license?.configs?.onlineLicense
    }

    /**
     * Never throws on await: the Deferred holds a Result that succeeds at once for licenses
     * without an online config, or fails with a logged OzException.
     */
    internal fun checkOnlineLicense(): Deferred<Result<Unit>> = coroutineScope.async {
        runCatching<Unit> {
            // A non-online license skips activation entirely and yields success.
            val onlineLicense = findOnlineLicense() ?: return@runCatching

            // When the stored key differs from the current one, the increment flag is reset, so
            // per-device attributes are counted again for the new key.
            if (preferences.getString(KEY_DEVICE_LICENSE_ID) != onlineLicense.licenseKey) {
                preferences.putValues(
                    KEY_DEVICE_LICENSE_ID to onlineLicense.licenseKey,
                    KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED to false
                )
            }
            val onlineApi = onlineApi ?: throw IllegalStateException("An unknown error. Please contact us")
            val accountId = onlineLicense.accountId ?: "<ACCOUNT_ID>"

            // Null product id and license key are sent as empty strings.
            val deviceRequest = deviceInfo.buildDeviceInfo(onlineLicense.productId.orEmpty(), onlineLicense.licenseKey.orEmpty(), accountId)
            val response = onlineApi.activateLicense(deviceRequest)
            when {
                // Any code below 400, including 3xx, takes the success path.
                response.code() < 400 -> {
                    try {
                        val body = response.body()
                        // verify the activation token against the license public key
                        val activationToken = body?.activationToken
                        // The token is verified against the license public key before its payload
                        // is used; a verification failure is caught below and reported as a
                        // possibly compromised license.
                        nativeLibWrapper.verifyActivationToken(activationToken.orEmpty(), onlineLicense.publicKey)
                        // Takes the second dot-separated segment of the token as the payload, so
                        // "h.p.s" yields "p"; a token without that segment counts as invalid data.
                        val dataJson = String(
                            Base64.decode(
                                activationToken?.split(".")?.getOrNull(1)
                                    ?: throw OzException(CODE_INVALID_LICENSE_DATA, "The license data is invalid. Please contact us."),
                                Base64.DEFAULT
                            ),
                            Charsets.UTF_8
                        )
                        val onlineLicensePayload = gson.fromJson(dataJson, OnlineLicensePayload::class.java)
                        val (appIdList, meterEttributes, meterAttributesDelay) = onlineLicensePayload.run {
                            when {
                                suspended -> throw OzException(CODE_ONLINE_LICENSE_SUSPENDED, "The license is suspended. Please contact us.")
                                // Expiry is in seconds. For example, eat=1000 with iat=900 at
                                // now=1100 s fails because 1000 < 1100, and eat below iat always
                                // fails.
                                eat < iat || eat < System.currentTimeMillis() / 1000 ->
                                    throw OzException(CODE_ONLINE_LICENSE_EXPIRED, "The license has expired. To prolong it, please contact us.")
                            }

                            // lmd is a JSON list of key/value entries grouped into key → values,
                            // keeping duplicates. For example, entries app_id=a and app_id_2=b
                            // both count as app ids because only the prefix is checked.
                            val metadata = gson.fromJson<List<OnlineLicenseFeatures>>(lmd, object : TypeToken<List<OnlineLicenseFeatures>>() {}.type)
                                .groupBy({ it.key }, { it.value })

                            // The delay is the first value of its metadata key parsed as
                            // milliseconds; a missing, unparseable or non-positive value falls
                            // back to DEFAULT_DELAY.
                            Triple(
                                metadata
                                    .filterKeys { it.startsWith("app_id") }
                                    .values.flatten(),
                                gson.fromJson<List<MeterAttribute>>(lma, object : TypeToken<List<MeterAttribute>>() {}.type)
                                    ?: emptyList(),
                                metadata["license_activation_to_meter_attributes_increment_delay"]
                                    ?.firstOrNull()
                                    ?.toLongOrNull()
                                    ?.takeIf { it > 0 }
                                    ?: DEFAULT_DELAY
                            )
                        }

                        // An empty app id list is treated as invalid data; otherwise the device's
                        // package id must appear in the list.
                        if (appIdList.isEmpty()) {
                            throw OzException(CODE_INVALID_LICENSE_DATA, "The license data is invalid. Please contact us.")
                        } else if (appIdList.none { it == deviceInfo.packageId }) {
                            throw OzException(
                                CODE_LICENSE_ERROR_BUNDLE_NOT_IN_LIST,
                                "License error. Bundle ${deviceInfo.packageId} is not in the list allowed by license"
                            )
                        }

                        // type 0 attributes are ignored, type 1 ones are counted once per device
                        meterEttributes
                            .filter { it.findTypeByName() != 0 }
                            .forEach {
                                // Type 1 attributes are skipped once this device has incremented
                                // them. Otherwise total 9 with allowed 10 launches an increment
                                // (10 > 10 is false), while total 10 throws. The throw stops the
                                // loop, but increments already launched for earlier attributes
                                // still run.
                                when {
                                    it.findTypeByName() == 1
                                        && preferences.getFlag(KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED) -> {
                                        // already incremented on this device
                                    }

                                    it.totalUses + 1 > it.allowedUses -> throw OzException(CODE_METER_ATTRIBUTE_USES_LIMIT_REACHED, "The limit of the ${it.id} license meter attribute has been reached. Please contact us.")
                                    else -> launchMeterAttributeIncrement(onlineApi, onlineLicensePayload.aid, onlineLicense.productId.orEmpty(), it, meterAttributesDelay, accountId)
                                }
                            }
                    } catch (e: Exception) {
                        // Any exception other than OzException in this block is reported as a
                        // possibly compromised license, including parse errors and token
                        // verification failures.
                        when (e) {
                            is OzException -> throw e
                            else -> throw OzException(CODE_INVALID_ONLINE_LICENSE_HASH, "The license might be compromised. Please contact us.")
                        }
                    }
                }

                else -> {
                    // The error body must be a JSON object; with no body, a bare OzException is
                    // thrown, and a parse error is mapped to an unknown error below.
                    val jsonObject = response
                        .errorBody()?.string()
                        ?.let { JsonParser.parseString(it).asJsonObject }
                        ?: throw OzException()

                    // 5xx responses fall through with no exception, so the check completes
                    // successfully.
                    when (response.code()) {
                        400 -> {
                            // The server's "code" field is matched first; the message text is
                            // consulted only when the code is missing or unrecognised.
                            val message = if (jsonObject.has("message")) jsonObject["message"].asString else null
                            when (if (jsonObject.has("code")) jsonObject["code"].asString else null) {
                                "INVALID_LICENSE_KEY" -> throw OzException(CODE_ONLINE_LICENSE_KEY_INVALID, "The license key is invalid. Please contact us.")
                                "REVOKED_LICENSE" -> throw OzException(CODE_ONLINE_LICENSE_REVOKED, "The license is revoked. Please contact us.")
                                "METER_ATTRIBUTE_USES_LIMIT_REACHED" -> throw OzException(CODE_METER_ATTRIBUTE_USES_LIMIT_REACHED, "The license meter attribute limit has been reached. Please contact us.")
                                "ACTIVATION_LIMIT_REACHED" ->
                                    throw OzException(CODE_ONLINE_LICENSE_CONCURRENT_ACTIVATION_LIMIT_REACHED, "The concurrent activations limit has been reached. Please try again later. ")
                                "INVALID_PRODUCT_ID" -> throw OzException(CODE_ONLINE_LICENSE_INVALID_PRODUCT_ID, "The license is invalid (wrong product ID). Please contact us.")
                                else -> when (message) {
                                    "The ProductId field is required.", "The Key field is required." ->
                                        throw OzException(CODE_ONLINE_LICENSE_INVALID_REQUEST, "Invalid request to the online license server. Please contact us.")

                                    else -> throw OzException(CODE_UNKNOWN_ONLINE_LICENSE_ERROR, "An unknown error. Please contact us")
                                }
                            }
                        }
                        // These statuses share one retryable error code.
                        401, 403, 409, 429 -> throw OzException(CODE_DEVICE_LICENSE_ACTIVATION_FAILED, "The system has encountered a temporary error. Please try again later.")
                        in 500..599 -> {
                            // server-side errors do not fail the check
                        }
                        else -> throw OzException(CODE_UNKNOWN_ONLINE_LICENSE_ERROR, "An unknown error. Please contact us.")
                    }
                }
            }
        }.recoverCatching {
            // Makes every failure an OzException: network problems and timeouts get their own
            // codes, and everything else becomes an unknown error.
            val mapException = when (it) {
                is OzException -> it
                is SocketTimeoutException, is NoNetworkException -> OzException(CODE_NO_INTERNET_CONNECTION, "Can’t connect to the Internet. Please check the connection settings.")
                is TimeoutException -> OzException(CODE_LICENSE_CHECK_TIMEOUT, "The license check can't be performed because of timeout. Please try again later.")
                else -> OzException(CODE_UNKNOWN_ONLINE_LICENSE_ERROR, "An unknown error. Please contact us.“")
            }

            throw mapException
        }.onFailure {
            // Logs every failure, including ones that pass through unchanged as OzException.
            ozLogger.logError(it.message)
        }
    }

    /**
     * Launches increment of a provided meter attribute for the current activated device asynchronously.
     * @param meterAttribute meter attribute to increment usage for
     * @param appId appId to increment meter attribute with
     */
    private fun launchMeterAttributeIncrement(
        onlineApi: OnlineApi,
        appId: String,
        productId: String,
        meterAttribute: MeterAttribute,
        meterAttributesDelay: Long,
        accountId: String
    ) {
        // Runs on the IO dispatcher in GlobalScope, independent of the manager's coroutineScope,
        // so cancelling that scope does not cancel it.
        GlobalScope.launch(sdkDispatchers.ioDispatcher) {
            runCatching {
                // Waits the license-supplied delay in milliseconds before the request is sent.
                delay(meterAttributesDelay)
                val deviceMeterAttributesRequest = deviceInfo.buildMeterAttributeRequest(productId, accountId)
                onlineApi.incrementUsageMeterAttribute(appId, meterAttribute.id, deviceMeterAttributesRequest)
            }.onSuccess { meterAttributeResponse ->
                if (meterAttributeResponse.code() in 200..299 && meterAttribute.findTypeByName() == 1) {
                    // The flag is set only after a 2xx response for a type 1 attribute; a failed
                    // or non-2xx call leaves it false, so the next check increments again.
                    preferences.putValues(KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED to true)
                }
            }.onFailure {
                ozLogger.logError(it.message)
            }
        }
    }

    companion object {
        /**
         * Milliseconds, used when the license gives no valid delay.
         */
        private const val DEFAULT_DELAY = 5_000L

        /**
         * Preference keys for the last license key seen and whether this device has already
         * incremented its type 1 meter attributes for it.
         */
        private const val KEY_DEVICE_LICENSE_ID = "com.zenmebex.liveness.sdk.KEY_DEVICE_LICENSE_ID"
        private const val KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED =
            "com.zenmebex.liveness.sdk.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED"

        /**
         * Error codes attached to OzException so callers can tell the failure kinds apart.
         */
        private const val CODE_ONLINE_LICENSE_INVALID_REQUEST = 14
        private const val CODE_DEVICE_LICENSE_ACTIVATION_FAILED = 15
        private const val CODE_LICENSE_CHECK_TIMEOUT = 16
        private const val CODE_ONLINE_LICENSE_INVALID_PRODUCT_ID = 17
        private const val CODE_ONLINE_LICENSE_REVOKED = 18
        private const val CODE_ONLINE_LICENSE_KEY_INVALID = 19
        private const val CODE_ONLINE_LICENSE_EXPIRED = 20
        private const val CODE_ONLINE_LICENSE_SUSPENDED = 21
        private const val CODE_METER_ATTRIBUTE_USES_LIMIT_REACHED = 22
        private const val CODE_NO_INTERNET_CONNECTION = 23
        private const val CODE_INVALID_ONLINE_LICENSE_HASH = 24
        private const val CODE_UNKNOWN_ONLINE_LICENSE_ERROR = 26
        private const val CODE_INVALID_LICENSE_DATA = 27
        private const val CODE_LICENSE_ERROR_BUNDLE_NOT_IN_LIST = 29
        private const val CODE_ONLINE_LICENSE_CONCURRENT_ACTIVATION_LIMIT_REACHED = 32
    }
}
