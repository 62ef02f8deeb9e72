/*
 * Process-wide entry point for the liveness SDK. The init methods store the application context,
 * clear cached media, load the native library and on-device models, apply saved AB flags, log a
 * session start, start the network service and load the license. After that, createStartIntent
 * checks the license and builds the intent for the liveness screen, and the caller reads the
 * screen's output back through the Extra keys. The network service and the license manager share
 * one coroutine scope. Members that need a context throw until init has run.
 */
package com.zenmebex.liveness.sdk.core

import android.content.Context
import android.content.Intent
import api.LogChannel
import app.image.OnDeviceAnalyzer
import app.json.gson
import app.logging.LogEvent
import app.logging.Logger
import auth.jwt.MediaFiles
import auth.jwt.PrefsStore
import auth.jwt.RequestFactory
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.OzConfig
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.network.OzConnection
import com.zenmebex.liveness.sdk.network.ZenmeBexService
import com.zenmebex.liveness.sdk.screens.LivenessActivity
import com.zenmebex.liveness.sdk.security.LicenseSource
import com.zenmebex.liveness.sdk.security.model.LicensePayload
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import liveness.models.PodiumDetector
import license.LicenseManager

object OzLivenessSDK {
    const val LOG_TAG = "OzLivenessSDK"

    /**
     * Holds the application context, not the caller's context. It is null until internalInit runs,
     * and requireContext turns that null into an exception.
     */
    internal var context: Context? = null
        private set
    @JvmField
    internal var currentLivenessCancelable: WeakReference<Cancelable>? = null

    /**
     * Horizontal pivot of the SDK: access to all configurations through a single object
     */
    @JvmStatic
    val config = OzConfig()
    @JvmStatic
    val livenessScreenCancelable: Cancelable = object : Cancelable {
        // Passes the cancel on to the current liveness screen, if there is one. runCatching
        // swallows any exception the cancel throws, so callers never see a failure from here.
        override fun cancel() {
            runCatching {
                currentLivenessCancelable
                    ?.get()
                    ?.cancel()
            }
        }
    }
    /**
     * Lazy, so the detector is built on first use. It reads requireContext, so touching it before
     * init throws.
     */
    internal val podiumAnalyzer by lazy { PodiumDetector(requireContext) }

    /**
     * Version of the library
     */
    @JvmStatic
    val version: String = "8.7.3"

    /**
     * A SupervisorJob keeps one failed coroutine from cancelling its siblings or the whole scope.
     * This matters because the service and the license manager both run on this scope.
     */
    private val supervisorJob: CompletableJob = SupervisorJob()
    @JvmField
    internal val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + supervisorJob)
    @JvmStatic
    val service = ZenmeBexService(config, coroutineScope)
    internal val licenseManager = LicenseManager(coroutineScope, config)

    @JvmStatic
    val eventSessionId
        get() = Logger.sessionId

    /**
     * Device info for the current camera setting
     *
     * @return json string
     */
    @JvmStatic
    val phoneInfo: String
        get() = gson.toJson(RequestFactory.createAnalysisRequest(!config.useMainCamera))

    /**
     * Delete saved media from cache directory
     */
    @JvmStatic
    fun clearActionVideos() {
        // Goes through requireContext, so this throws if init has not run yet.
        MediaFiles.clearVideoCache(requireContext)
    }

    /**
     * Initializes internal dependencies
     */
    @JvmStatic
    fun init(context: Context, licenseSources: List<LicenseSource>, statusListener: StatusListener<LicensePayload>? = null) {
        internalInit(context, licenseSources, null, statusListener)
    }

    /**
     * Initializes internal dependencies with the provided master license signature
     */
    @JvmStatic
    fun init(
        context: Context,
        licenseSources: List<LicenseSource>,
        masterLicenseSignature: String,
        statusListener: StatusListener<LicensePayload>? = null
    ) {
        internalInit(context, licenseSources, masterLicenseSignature, statusListener)
    }

    /**
     * Each step runs in order inside runCatching. The context is stored first so later
     * requireContext reads succeed. The first exception skips the remaining steps and reaches the
     * listener wrapped in an OzException. On success the listener gets the return value of
     * loadLicense, which is also what this function returns; on failure it returns null. With a
     * null listener, a failure shows up only as that null result.
     */
    private fun internalInit(
        context: Context,
        licenseSources: List<LicenseSource>,
        masterLicenseSignature: String?,
        statusListener: StatusListener<LicensePayload>?,
    ) =
        kotlin.runCatching {
            OzLivenessSDK.context = context.applicationContext
            MediaFiles.clearMediaCache(context.applicationContext)
            NativeLibWrapper.loadNativeLibrary()
            OnDeviceAnalyzer.preloadModels()
            config.updateABFlags(PrefsStore.abFlags)

            Logger.recordEvent(LogEvent.EventType.SESSION_INIT, LogEvent.Context())
            service.internalInit(context)
            licenseManager.loadLicense(context, licenseSources, masterLicenseSignature)
        }.onFailure { error ->
            statusListener?.onError(OzException(error.message, error))
        }.onSuccess { res ->
            statusListener?.onSuccess(res)
        }.getOrNull()

    /**
     * Passes a tagged message to the SDK logger
     */
    @JvmStatic
    fun log(tag: String, message: String) {
        Logger.logMessage(tag, message)
    }

    /**
     * Authenticates with the given credentials
     */
    @Deprecated(
        message = "Use method setApiConnection to setup connection",
        replaceWith = ReplaceWith("setApiConnection(connection)", "com.zenmebex.liveness.sdk.core.OzLivenessSDK")
    )
    @Throws(OzException::class)
    @JvmStatic
    fun login(username: String, password: String, listener: StatusListener<String>?): Cancelable {
        // Deprecated path that hands the credentials straight to the service's auth call.
        return service.auth(username, password, listener)
    }

    /**
     * Resets the api connection
     */
    @JvmStatic
    fun logout() = setApiConnection(null)

    /**
     * Setup api connection
     */
    @JvmStatic
    fun setApiConnection(connection: OzConnection?, statusListener: StatusListener<String>? = null): Cancelable {
        // Shares the same service call as setEventsConnection; only the log channel differs, CORE
        // here and EVENTS there.
        return service.setConnectionAsync(connection, LogChannel.CORE, statusListener)
    }

    @JvmStatic
    fun setEventsConnection(connection: OzConnection?, statusListener: StatusListener<String>? = null): Cancelable {
        return service.setConnectionAsync(connection, LogChannel.EVENTS, statusListener)
    }

    /**
     * To make a check if a user logged in
     */
    @JvmStatic
    val isLoggedIn: Boolean
        get() = service.isLoggedIn

    /**
     * This method create an intent to launch Liveness SDK
     *
     * @param actions list of actions need to be accomplished
     * @return the intent to launch sdk screen
     */
    @JvmStatic
    fun createStartIntent(actions: List<OzAction>): Intent {
        // The license check runs before the intent is built, and requireContext then throws if
        // init was skipped.
        licenseManager.ensureLicense()
        return LivenessActivity.createIntent(requireContext, actions)
    }

    /**
     * Reads the error message from the result intent
     */
    @JvmStatic
    fun getErrorFromIntent(data: Intent?): String? = data?.getStringExtra(Extra.EXTRA_ERROR_MESSAGE)

    /**
     * Reads the captured media from the result intent
     */
    @JvmStatic
    fun getResultFromIntent(data: Intent?): List<OzAbstractMedia>? =
        data?.getParcelableArrayExtra(Extra.EXTRA_MEDIA_RESULT)
            ?.mapNotNull { it as? OzAbstractMedia }
            ?.toList()

    /**
     * This method is used to get AB config's value by key
     * @param key config key
     */
    @JvmStatic
    fun getABConfigForKey(key: String) = config.getABConfigForKey(key)

    /**
     * Intent extra keys shared by the liveness screen and the result readers above. Changing one
     * value breaks the match between writer and reader.
     */
    object Extra {
        const val REQUEST_CODE = "com.zenmebex.liveness.sdk.REQUEST_CODE"
        const val EXTRA_ACTIONS = "com.zenmebex.liveness.sdk.ACTIONS"
        const val EXTRA_TOTAL_ATTEMPTS = "com.zenmebex.liveness.sdk.TOTAL_ATTEMPTS"
        const val EXTRA_ALLOW_DEBUG_VISUALIZATION = "com.zenmebex.liveness.sdk.ALLOW_DEBUG_VISUALIZATION"
        const val EXTRA_ATTEMPTS = "com.zenmebex.liveness.sdk.ATTEMPTS"
        const val EXTRA_MEDIA_RESULT = "com.zenmebex.liveness.sdk.MEDIA_RESULT"
        const val EXTRA_ERROR_MESSAGE = "com.zenmebex.liveness.sdk.ERROR_MESSAGE"
        const val EXTRA_RESULT_CODE = "com.zenmebex.liveness.sdk.EXTRA_RESULT_CODE"
    }

    /**
     * Validate that SDK is initiated
     */
    internal val requireContext: Context
        get() {
            // Every public member that needs a context goes through this getter, so this one
            // exception is what callers see when init was skipped.
            return context ?: throw RuntimeException("SDK is not initialized. Call the OzLivenessSDK.init method first")
        }
}
