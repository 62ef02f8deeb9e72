/*
 * Builds Retrofit clients for the backend HTTP API, all sharing the OkHttp setup from
 * createHttpClientBuilder. That builder adds the header and logging interceptors and 90-second
 * timeouts. On API level 24 and below it also installs a trust store holding the bundled root
 * certificate together with the system's accepted issuers. The config client shortens timeouts to
 * 20 seconds. The authorized client wraps a separate plain client inside a token-refresh
 * interceptor, so refresh calls are sent through a client that lacks that interceptor.
 */
package api

import android.os.Build
import api.dto.Token
import app.json.gson
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.network.OzConnection
import interceptor.HeaderInterceptor
import interceptor.LoggingInterceptor
import interceptor.TokenRefreshInterceptor
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {

    /**
     * The timeout calls on the returned builder replace its 90-second values, so config requests
     * give up after 20 seconds of connecting, reading or writing.
     */
    @JvmStatic
    fun createConfigApi(baseUrl: String): OnlineApi {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(
                createHttpClientBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build()
            )
            .build()
            .create(OnlineApi::class.java)
    }

    @JvmStatic
    fun createNonAuthApi(baseUrl: String): ForensicsApi {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(createHttpClientBuilder().build())
            .build()
            .create(ForensicsApi::class.java)
    }

    @JvmStatic
    fun createAuthorizedApi(connection: OzConnection, token: Token): ForensicsApi {
        // Token refresh requests go through this plain client, so they don't pass through
        // TokenRefreshInterceptor themselves.
        val nonAuthAPI = createNonAuthApi(connection.baseUrl)
        // Only this client carries the token interceptor. It is added after the header and logging
        // interceptors, so it runs after them and the logged request lacks the access token
        // header.
        return Retrofit.Builder()
            .baseUrl(connection.baseUrl)
            .addConverterFactory(
                GsonConverterFactory.create(gson)
            )
            .client(
                createHttpClientBuilder()
                    .addInterceptor(TokenRefreshInterceptor(nonAuthAPI, token))
                    .build()
            )
            .build()
            .create(ForensicsApi::class.java)
    }

    /**
     * Returns an unbuilt builder so callers can add interceptors or override timeouts before
     * build(). It reads OzLivenessSDK.context for the headers, and on old API levels it also reads
     * a raw resource through OzLivenessSDK.requireContext.
     */
    @JvmStatic
    fun createHttpClientBuilder(): OkHttpClient.Builder {
        val okHttpClientBuilder =
            OkHttpClient.Builder()
                .addInterceptor(HeaderInterceptor(OzLivenessSDK.context))
                .addInterceptor(LoggingInterceptor())
                .connectTimeout(90, TimeUnit.SECONDS) // Установка таймаута подключения
                .readTimeout(90, TimeUnit.SECONDS)     // Установка таймаута чтения
                .writeTimeout(90, TimeUnit.SECONDS)    // Установка таймаута записи

        // Only API levels up to and including 24 get the custom trust setup. Newer devices keep
        // OkHttp's default trust.
        if (Build.VERSION.SDK_INT <= 24) {

            val cert = InputStreamReader(
                OzLivenessSDK.requireContext.resources.openRawResource(R.raw.isrgrootx1),
                Charsets.UTF_8
            ).readText()

            val certificateFactory = CertificateFactory.getInstance("X.509")

            val certificate = certificateFactory.generateCertificate(
                ByteArrayInputStream(
                    cert.toByteArray(StandardCharsets.UTF_8)
                )
            )

            // load(null, null) initializes an empty keystore of the platform's default type so
            // that entries can be set.
            val keyStoreOld = KeyStore.getInstance(KeyStore.getDefaultType())
            keyStoreOld.load(null, null)
            keyStoreOld.setCertificateEntry("isrg_root", certificate)

            val tmfOld =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the system default trust store, whose accepted
            // issuers are copied in below.
            tmfOld.init(null as KeyStore?)
            (tmfOld.trustManagers[0] as X509TrustManager).let { x509 ->
                val acceptedIssuers = x509.acceptedIssuers
                for (i in acceptedIssuers.indices) {
                    // Aliases are the array indices as strings ("0", "1", ...), so they can't
                    // collide with the isrg_root alias.
                    keyStoreOld.setCertificateEntry(i.toString(), acceptedIssuers[i])
                }
            }

            val tmf: TrustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            )
            // This factory trusts the bundled certificate plus every copied system issuer, so a
            // server chain ending in any of them is accepted.
            tmf.init(keyStoreOld)

            val sslContext: SSLContext = SSLContext.getInstance("TLS")
            sslContext.init(null, tmf.trustManagers, null)

            val sslSocketFactory: SSLSocketFactory = sslContext.socketFactory
            // OkHttp needs the trust manager that matches the socket factory. This is the same
            // first manager that was given to the SSL context.
            val trustManager: X509TrustManager = tmf.trustManagers[0] as X509TrustManager

            okHttpClientBuilder.sslSocketFactory(sslSocketFactory, trustManager)
        }

        return okHttpClientBuilder
    }
}
