/*
 * Wraps a remote forensics API behind a core connection and an optional events connection. Each
 * connection is authenticated on the given coroutine scope and kept as an authorized API. Each
 * connection is also encrypted into SharedPreferences, and both are restored by internalInit. The
 * public methods hand suspend calls plus a StatusListener to launchRequest and return a
 * Cancelable. Those calls reach the core API through getApi, which waits up to 2 seconds for a
 * login. Assigning a non-null core API fetches AB flags into the config. Media uploads retry
 * timeouts and some HTTP errors as set by config.uploadMediaSettings.
 */
package com.zenmebex.liveness.sdk.network

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import api.ApiFactory
import api.ForensicsApi
import api.LogChannel
import com.google.gson.JsonObject
import com.zenmebex.liveness.sdk.core.Cancelable
import com.zenmebex.liveness.sdk.core.NativeLibWrapper
import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.core.createListener
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.customization.ABFlags
import com.zenmebex.liveness.sdk.customization.OzConfig
import com.zenmebex.liveness.sdk.exceptions.ApiNotInitializedException
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.network.model.AddFolderResponse
import com.zenmebex.liveness.sdk.network.model.AnalysesRequest
import com.zenmebex.liveness.sdk.network.model.AnalysesResponse
import com.zenmebex.liveness.sdk.network.model.Media
import auth.jwt.RequestFactory
import api.dto.AuthRequest
import api.dto.ErrorResponse
import api.dto.EventSessionsRequest
import api.dto.Token
import app.logging.LogEvent
import app.json.gson
import app.json.launchRequest
import api.dto.Payload

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import okio.BufferedSink
import kotlin.jvm.internal.Ref

import retrofit2.HttpException

class ZenmeBexService (
    private val config: OzConfig,
    private val coroutineScope: CoroutineScope,
    internal val apiFactory: ApiFactory = ApiFactory,
    private val deviceInfo: RequestFactory = RequestFactory,
    private val nativeLib: NativeLibWrapper = NativeLibWrapper
) {

    /**
     * Holds the authorized API for the core channel; isLoggedIn and every getApi call depend on it
     * being non-null.
     */
    internal var coreApi: ForensicsApi? = null
        set(value) {
            // The field is assigned before updateABFlags runs, so the getApi call inside that
            // request finds the API at once instead of polling.
            field = value
            if (value != null) updateABFlags() // update only for core api
        }

    /**
     * Reports only that an API object exists, not that its token is still valid.
     */
    internal val isLoggedIn: Boolean
        get() = coreApi != null

    var apiConnection: OzConnection? = null
        internal set

    /**
     * Authorized API for event uploads; while null, getEventsApi waits and then falls back to the
     * core API.
     */
    internal var eventsApi: ForensicsApi? = null

    val hasEventsConnection: Boolean
        get() = eventsApi != null

    var eventsConnection: OzConnection? = null
        internal set

    /**
     * Stays null until internalInit, so any restore or store before that reads and writes nothing.
     */
    private var preferences: SharedPreferences? = null

    /**
     * TOKEN connections make no network call and use the given access token, or an empty string
     * when it is null. CREDENTIALS connections call authorize on an unauthenticated API for the
     * connection's base URL, and a null expireDate stays null. Any failure propagates to the
     * caller.
     */
    internal suspend fun authInternal(connection: OzConnection): Token {
        return when (connection.type) {
            Type.TOKEN -> Token(connection.accessToken ?: "")
            Type.CREDENTIALS -> {
                val apiNonAuth = apiFactory.createNonAuthApi(connection.baseUrl)
                apiNonAuth.authorize(
                    AuthRequest(AuthRequest.Credentials(connection.username, connection.password))
                ).let {
                    Token(it.accessToken,
                        expireToken = it.expireToken,
                        expireDate = it.expireDate?.toLong())
                }
            }
        }
    }

    internal suspend fun addFolderAnalyzesInternal(
        folderId: String,
        analyzesRequest: AnalysesRequest): List<AnalysesResponse> {
        return getApi().createAnalyses(folderId, analyzesRequest)
    }

    internal suspend fun addFolderInternal(folderMeta: Map<String, String>? = null): AddFolderResponse {
        // The folder payload comes from the device analysis request with the front camera flag set
        // to the negation of useMainCamera. asJsonObject requires that request to serialize to a
        // JSON object.
        val json: JsonObject? = gson.toJsonTree(deviceInfo.createAnalysisRequest(!config.useMainCamera)).asJsonObject
        val metaDataJson = json?.getAsJsonObject("folder:meta_data")
        // Entries are merged into the "folder:meta_data" object, and a repeated key overwrites the
        // earlier value. If that object is absent, the caller's meta data is dropped without an
        // error.
        folderMeta?.entries?.forEach {
            metaDataJson?.addProperty(it.key, it.value)
        }
        return getApi()
            .createFolder(
                MultipartBody.Part.createFormData(
                    "payload", null,
                    RequestBody.create(null, json.toString()).stripLength())
            )
    }

    private suspend fun getAnalysisInternal(analyseId: String) : AnalysesResponse {
        return getApi().getAnalysis(analyseId)
    }

    internal suspend fun getAnalyzesForFolderInternal(folderId: String) : List<AnalysesResponse> {
        return getApi().getFolderAnalyses(folderId)
    }

    /**
     * Polls every 200 ms inside a 2000 ms timeout, roughly ten checks. When no core API appears in
     * time it throws ApiNotInitializedException.
     */
    private suspend fun getApi(): ForensicsApi {
        return withTimeoutOrNull(2000L) {

            while (!isLoggedIn) {
                delay(200L)
            }

            coreApi
        } ?: throw ApiNotInitializedException()
    }

    // Falls back to the core api when no events connection appears in time
    private suspend fun getEventsApi(): ForensicsApi = withTimeoutOrNull(2000L) {
        // When the events channel never appears, this wait takes 2 s and getApi can wait another 2
        // s, so a failure surfaces after about 4 s.
        while (!hasEventsConnection) {
            delay(200L)
        }
        eventsApi
    } ?: getApi()

    internal suspend fun getFolder(folderId: String) = getApi().getFolder(folderId)

    private suspend fun getFolderMediaInternal(folderId: String): List<Media> {
        return getApi().getFolderMedia(folderId)
    }

    /**
     * Must run before stored connections can be restored or saved. Core is restored before events,
     * each as its own launched request, and their Results are ignored.
     */
    internal fun internalInit(context: Context) {
        preferences = context.getSharedPreferences("OZ_AUTH", Context.MODE_PRIVATE)
        restoreConnectionIfAny(LogChannel.CORE)
        restoreConnectionIfAny(LogChannel.EVENTS)
    }

    /**
     * Decoding reverses the stored form: Base64 decode, native decryption, a second Base64 decode,
     * then JSON into OzConnection. A missing key yields success with null, and any decode, decrypt
     * or parse failure is captured in the returned Result.
     */
    private fun restoreConnectionIfAny(type: LogChannel): Result<Cancelable?> {
        return runCatching {
            preferences?.getString(
                if (type == LogChannel.CORE) "api_connection" else "events_connection",
                null)?.let {
                nativeLib.decryptData(Base64.decode(it, Base64.DEFAULT))
                    .let { decrypted ->
                        setConnectionAsync(
                            gson.fromJson(
                                String(Base64.decode(decrypted, Base64.DEFAULT)), OzConnection::class.java
                            ),
                            type
                        )
                    }
            }
        }
    }

    /**
     * The connection becomes JSON bytes, then Base64, then native encryption, then Base64 again,
     * giving a string. A null connection writes null, which removes the key in SharedPreferences.
     * apply writes asynchronously.
     */
    internal fun storeConnection(type: LogChannel, connection: OzConnection?): Result<Unit?> {
        return runCatching {
            val convertedValue = connection?.let {
                gson.toJson(connection).toByteArray()
                    .let { Base64.encode(it, Base64.DEFAULT) }
                    .let(NativeLibWrapper::encryptDataType1)
                    .let { Base64.encode(it, Base64.DEFAULT) }
                    .let { String(it) }
            }
            preferences?.edit()?.putString(
                if (type == LogChannel.CORE) "api_connection" else "events_connection",
                convertedValue)?.apply()
        }
    }

    // Wraps the body so that its content length is reported as unknown
    private fun RequestBody.stripLength(): RequestBody = object : RequestBody() {
        override fun contentType(): MediaType? = this@stripLength.contentType()

        override fun contentLength(): Long = -1L

        // Writing is delegated to the wrapped body on each call, so the bytes come from the
        // original body every time it is written.
        override fun writeTo(sink: BufferedSink) = this@stripLength.writeTo(sink)
    }

    /**
     * Creates a folder that contains all data of a single session
     * @param folderMeta optional meta data added to the folder meta data
     */
    fun addFolder(
        folderMeta: Map<String, String>?,
        listener: StatusListener<AddFolderResponse>?
    ): Cancelable {
        return launchRequest(
            coroutineScope,
            { addFolderInternal(folderMeta) },
            listener
        )
    }

    /**
     * Creates analyses for exists folder
     */
    fun addFolderAnalyzes(
        folderId: String,
        analyses: AnalysesRequest,
        listener: StatusListener<List<AnalysesResponse>>?
    ): Cancelable {
        return launchRequest(
            coroutineScope,
            { addFolderAnalyzesInternal(folderId, analyses) },
            listener
        )
    }

    /**
     * Establish connection to the API at the baseURL of the config with provided credentials
     * @param email Login for authentication on the API
     * @param password Password for authentication on the API
     * @param listener Notified whether the connection is established or failed
     */
    @Deprecated("Use method setApiConnection to setup connection",
        ReplaceWith("setApiConnection(connection)", "com.zenmebex.liveness.sdk.core.OzLivenessSDK")
    )
    @Throws(OzException::class)
    fun auth(
        email: String,
        password: String,
        listener: StatusListener<String>?,
    ): Cancelable {
        // The check runs synchronously, so nothing is launched when baseURL is missing. On success
        // the listener receives the access token string.
        val baseURL = config.baseURL ?: throw OzException("Please set OzConfig with baseURL != null")
        return setConnectionAsync(OzConnection.fromCredentials(baseURL, email, password), LogChannel.CORE, listener)
    }

    /**
     * Delete folder
     */
    fun deleteFolder(folderId: String, listener: StatusListener<Unit>?): Cancelable {
        return launchRequest(
            coroutineScope,
            { getApi().deleteFolder(folderId) },
            listener
        )
    }

    /**
     * Get analysis by its ID
     */
    fun getAnalysis(analyseId: String, listener: StatusListener<AnalysesResponse>?): Cancelable {
        return launchRequest(
            coroutineScope,
            { getAnalysisInternal(analyseId) },
            listener
        )
    }

    /**
     * Get analyses for exists folder
     */
    fun getAnalyzesForFolder(
        folderId: String,
        listener: StatusListener<List<AnalysesResponse>>?
    ): Cancelable {
        return launchRequest(
            coroutineScope,
            { getAnalyzesForFolderInternal(folderId) },
            listener
        )
    }

    /**
     * Get all media information for exists folder
     */
    fun getFolderMedia(
        folderId: String,
        listener: StatusListener<List<Media>>?
    ): Cancelable {
        return launchRequest(
            coroutineScope, { getFolderMediaInternal(folderId) }, listener
        )
    }

    internal fun setConnectionAsync(
        connection: OzConnection?,
        type: LogChannel,
        statusListener: StatusListener<String>? = null
    ): Cancelable {
        // A null connection clears the channel's API, stored entry and connection, and yields an
        // empty string. If authentication throws, the steps below never run, so the previous API
        // and stored connection stay as they were.
        return launchRequest(
            coroutineScope,
            {
                // Authenticates, keeps the api for the channel and stores the connection
                val token = connection?.let { authInternal(it) }
                // Token is non-null whenever the connection is, so a TOKEN connection with no
                // access token still gets an API built with an empty token.
                val api = if (connection != null && token != null) {
                    apiFactory.createAuthorizedApi(connection, token)
                } else {
                    null
                }
                // For CORE, assigning coreApi triggers the AB flags request through its setter.
                if (type == LogChannel.CORE) {
                    apiConnection = connection
                    coreApi = api
                } else {
                    eventsConnection = connection
                    eventsApi = api
                }
                // The connection is persisted only after the API has been assigned, and its Result
                // is ignored.
                storeConnection(type, connection)
                token?.accessToken.orEmpty()
            },
            createListener(
                { result -> statusListener?.onSuccess(result as String) },
                { statusListener?.onError(it) }
            )
        )
    }

    /**
     * Fetched flags replace the config's AB flags, and errors go to AbFlagsErrorLogger rather than
     * to any caller.
     */
    internal fun updateABFlags(): Cancelable {
        return launchRequest(
            coroutineScope,
            { getApi().getAbFlags() },
            createListener(
                { flags -> config.updateABFlags(flags as ABFlags) },
                AbFlagsErrorLogger
            )
        )
    }

    internal fun uploadEvents(
        entries: List<LogEvent>,
        listener: StatusListener<Unit>?
    ): Cancelable? {
        // The check happens at call time. When neither API exists, the listener hears of it
        // synchronously and no request or Cancelable is created.
        return when {
            hasEventsConnection || isLoggedIn ->
                launchRequest(
                    coroutineScope,
                    { getEventsApi().sendEventSession(EventSessionsRequest(entries)) },
                    listener

                )
            else -> {
                listener?.onError(ApiNotInitializedException())
                null
            }
        }
    }

    /**
     * Upload media to folder. Using multipart/form-data
     * @param folderId ID of folder, that can be created by addFolder method
     */
    fun uploadMedia(
        media: OzAbstractMedia,
        folderId: String,
        listener: StatusListener<Media>?
    ): Cancelable {
        return launchRequest(
            coroutineScope, {
                // A null result, for example from an empty response list, fails the request with
                // NullPointerException.
                uploadMediaInternal(
                    folderId,
                    media,
                    null
                )!!
            }, listener
        )
    }

    internal suspend fun uploadMediaInternal(
        folderId: String,
        media: OzAbstractMedia,
        uploadListener: ((uploaded: Int, total: Int) -> Unit)?
    ): Media? {
        // The whole file is read into memory once, so every retry resends the same bytes.
        val mediaData = media.mediaFile.readBytes()
        // Tags are the media tag value or an empty string, then the additional tags, then the
        // video tags. Example: tag null, additionalTags ["x"] and a video give ["", "x",
        // "video_selfie", "orientation_portrait"].
        val mainData = Payload.copyWithMedia(
            deviceInfo.createAnalysisRequest(!config.useMainCamera),
                mediaTags = mapOf(
                    media.mediaName to listOf(
                        media.tag?.value.orEmpty(),
                        *media.additionalTags.toTypedArray(),
                        *if (media.isVideo) arrayOf("video_selfie", "orientation_portrait") else emptyArray()
                    )
                ),
                mediaMeta = mapOf(media.mediaName to media.metaData)
            )

        var uploadedResponse: List<Media>? = null
        var attemptsMade = 0
        do {
            // Both parts are rebuilt on every attempt. The progress listener gets the current
            // attempt number through the IntRef.
            attemptsMade++
            try {
                uploadedResponse = getApi().uploadMedia(
                    folderId,
                    MultipartBody.Part.createFormData(
                        media.mediaName,
                        media.mediaFile.name,
                        ProgressRequestBody(
                            mediaData, UploadProgressListener(uploadListener, Ref.IntRef().also { it.element = attemptsMade })
                        ).stripLength()
                    ),
                    MultipartBody.Part.createFormData(
                        "payload", null,
                        RequestBody.create(null, gson.toJson(mainData)).stripLength()
                    )
                )
            } catch (e: Throwable) {
                // Once the attempt count is reached, the failure is rethrown whatever its type.
                // Example: with attemptsCount 3, timeouts on attempts 1 and 2 retry, and a failure
                // on attempt 3 is thrown.
                val isLastAttemptFailed = attemptsMade >= config.uploadMediaSettings.attemptsCount
                if (isLastAttemptFailed) {
                    throw e
                } else {
                    when (e) {
                        is SocketTimeoutException,
                        is TimeoutException,
                        is UnknownHostException -> {
                            //next attempt
                        }
                        is HttpException -> {
                            // Reading the error body consumes it. A body that is not valid
                            // ErrorResponse JSON is treated as having no error code.
                            val errorResponse = e.response()?.errorBody()?.string()
                                ?.let {
                                    runCatching {
                                        gson.fromJson(
                                            it,
                                            ErrorResponse::class.java
                                        )
                                    }.getOrNull()
                                }
                            // A 400 with error code 3 counts as a duplicate upload and is not
                            // retried.
                            val isDuplicateFile =
                                e.code() == 400 && errorResponse?.errorCode == 3
                            // Codes below 300, 401 and duplicates fail at once. Any other HTTP
                            // code, such as 500 or 404, falls through to another attempt.
                            val shouldFailImmediately = e.code() < 300 || e.code() == 401 || isDuplicateFile

                            if (shouldFailImmediately) {
                                throw e
                            }
                        }
                        else -> {
                            // Exceptions other than the listed network timeouts, unknown host and
                            // HTTP errors are never retried.
                            throw e
                        }
                    }
                }
            }
            // The pause follows every attempt, successful ones included, so even a first-try
            // success returns only after attemptsTimeout.
            delay(config.uploadMediaSettings.attemptsTimeout)
        } while (uploadedResponse == null && attemptsMade < config.uploadMediaSettings.attemptsCount)

        // Only the first returned media is used; an empty list yields null.
        return uploadedResponse?.firstOrNull()
    }
}
