/*
 * Declares the backend endpoints as Retrofit suspend functions, resolved against the base URL
 * given in ApiFactory. authorize and refreshToken handle authentication. The others cover A/B
 * flags, event sessions, folders, media uploads and analyses. Functions with no return type only
 * report success or failure, and bodies are converted by the Gson converter that the factory
 * installs.
 */
package api

import com.zenmebex.liveness.sdk.customization.ABFlags
import com.zenmebex.liveness.sdk.network.model.AddFolderResponse
import com.zenmebex.liveness.sdk.network.model.AnalysesRequest
import com.zenmebex.liveness.sdk.network.model.AnalysesResponse
import com.zenmebex.liveness.sdk.network.model.Media
import api.dto.AuthRequest
import api.dto.AuthResponse
import api.dto.EventSessionsRequest
import api.dto.FoldersResponse
import api.dto.RefreshTokenRequest
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface ForensicsApi {

    @POST("api/authorize/auth")
    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    suspend fun authorize(@Body request: AuthRequest): AuthResponse

    /**
     * TokenRefreshInterceptor skips its expiry check for this path but still attaches the stored
     * access token.
     */
    @GET("api/ab-testings-configs")
    suspend fun getAbFlags(): ABFlags

    /**
     * The current access token is passed explicitly in the header, because this call is made
     * through the plain client, which adds no token.
     */
    @POST("api/authorize/refresh")
    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    suspend fun refreshToken(
        @Header("X-Forensic-Access-Token") token: String,
        @Body request: RefreshTokenRequest
    ): AuthResponse

    /**
     * LoggingInterceptor writes no records at all for requests whose URL ends in
     * /api/event_sessions.
     */
    @POST("api/event_sessions")
    suspend fun sendEventSession(@Body eventSessionsRequest: EventSessionsRequest)

    /**
     * The trailing slash is part of the path, and Retrofit URL-encodes folder_id before inserting
     * it.
     */
    @GET("api/folders/{folder_id}/")
    suspend fun getFolder(
        @Path("folder_id") folderId: String
    ): FoldersResponse

    /**
     * A multipart body with one part. Retrofit leaves out a part that is null.
     */
    @Multipart
    @POST("api/folders")
    suspend fun createFolder(
        @Part payload: MultipartBody.Part?
    ): AddFolderResponse

    @GET("api/analyses/{analyse_id}")
    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    suspend fun getAnalysis(@Path("analyse_id") analyseId: String): AnalysesResponse

    /**
     * The server answers with a JSON array, converted into a list of analysis responses.
     */
    @POST("api/folders/{folder_id}/analyses")
    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    suspend fun createAnalyses(
        @Path("folder_id") folderId: String, @Body analysesRequest: AnalysesRequest
    ): List<AnalysesResponse>

    @GET("api/folders/{folder_id}/analyses")
    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    suspend fun getFolderAnalyses(
        @Path("folder_id") folderId: String
    ): List<AnalysesResponse>

    @GET("api/folders/{folder_id}/media/")
    suspend fun getFolderMedia(
        @Path("folder_id") folderId: String
    ): List<Media>

    /**
     * Both parts are optional, and a null part is left out of the multipart body.
     */
    @Multipart
    @POST("api/folders/{folder_id}/media")
    suspend fun uploadMedia(
        @Path("folder_id") folderId: String,
        @Part facePhotoPart: MultipartBody.Part?,
        @Part markerPart: MultipartBody.Part?,
    ): List<Media>

    /**
     * With a Unit return, a non-2xx status makes the suspend call throw, and a 2xx status simply
     * returns.
     */
    @DELETE("api/folders/{folder_id}")
    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    suspend fun deleteFolder(@Path("folder_id") folderId: String)
}
