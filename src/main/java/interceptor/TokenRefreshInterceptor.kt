package interceptor

import api.ForensicsApi
import api.dto.RefreshTokenRequest
import api.dto.Token
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class TokenRefreshInterceptor internal constructor(
    nonAuthAPI: ForensicsApi, token: Token
) : Interceptor {

    @Volatile
    private var authToken = token
    private val refreshApi = nonAuthAPI

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // The A/B flags endpoint is sent without checking for a refresh first, though it still
        // gets the access token header.
        if (!chain.request().url.toString().endsWith("/api/ab-testings-configs")) {
            // Times are in epoch seconds: with expireDate 1000 and now 0 the difference 1000 is at
            // most 5000, so a refresh runs.
            // Only one thread checks and refreshes at a time; the others then see the new token.
            synchronized(this) {
                val expireDate = authToken.expireDate
                // Refresh the token when it expires within the next 5000 seconds
                if (authToken.expireToken != null && expireDate != null &&
                    expireDate - (System.currentTimeMillis() / 1000) <= 5000
                ) {
                    val request = RefreshTokenRequest(authToken.expireToken!!)
                    // Blocks the OkHttp thread until the refresh finishes; a failed refresh throws and
                    // the original request is not sent.
                    val response = runBlocking(Dispatchers.IO) {
                        refreshApi.refreshToken(authToken.accessToken, request)
                    }
                    // The new token replaces the old one for later requests made through this
                    // interceptor instance.
                    authToken = Token(
                        accessToken = response.accessToken,
                        expireToken = response.expireToken,
                        expireDate = response.expireDate?.toLong()
                    )
                }
            }
        }
        // header() replaces any existing access token header instead of adding a second one.
        return chain.proceed(chain.request().newBuilder().header("X-Forensic-Access-Token", authToken.accessToken).build())
    }
}
