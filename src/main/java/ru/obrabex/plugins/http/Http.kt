/*
 * Turns a plugin call's options into OkHttp requests and sends them, reporting results back to the
 * call. A single OkHttpClient is rebuilt from a shared builder each time refreshClient runs, and
 * pins from bundled certificates are attached first when the plugin's pinning flag is set. The
 * get* helpers read method, URL, body and headers; when a required option is missing they reject
 * the call themselves and return null so the caller can stop.
 */
package ru.obrabex.plugins.http

import android.content.Context
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.IOException
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CertificatePinner
import okhttp3.Headers
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray

class Http(private val context: Context) {

    private lateinit var okHttpClient: OkHttpClient

    /**
     * Kept across refreshes, so pins added by earlier refreshes stay in this builder.
     */
    private var certificatePinner = CertificatePinner.Builder()

    private val okhttpBuilder = OkHttpClient()
        .newBuilder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)

    init {
        // okHttpClient is lateinit, so it must be built here before any request is sent.
        refreshClient()
    }

    internal fun refreshClient() {
        // Pins are set on the builder before build(), because the built client keeps the
        // configuration it was built with.
        setCertificatePinner()
        okHttpClient = okhttpBuilder.build()
    }

    internal fun sendRequest(pluginCall: PluginCall, request: Request) {
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Every HTTP status, including error codes, is resolved; only transport failures
                // reach onFailure.
                val res = response.toJSObject()
                res.put("url", request.url)
                pluginCall.resolve(res)
            }

            override fun onFailure(call: Call, e: IOException) {
                val authenticationErrorCode = "-999"
                val errorMsg = e.message
                // OkHttp reports a pin mismatch as SSLPeerUnverifiedException, so that case gets
                // the distinct code "-999".
                if (e is SSLPeerUnverifiedException) {
                    pluginCall.reject(errorMsg ?: "Error", authenticationErrorCode)
                } else {
                    pluginCall.reject(errorMsg ?: "Error")
                }
            }
        })
    }

    internal fun getMethod(call: PluginCall): RequestMethod? {
        val method = call.getString("method")
        if (method.isNullOrEmpty()) {
            call.reject("Must provide a method")
            return null
        }
        var m: RequestMethod? = null
        try {
            // valueOf is case-sensitive: "get" throws, and the call is rejected with the exception
            // message while null is returned.
            m = RequestMethod.valueOf(method)
        } catch (ex: Exception) {
            call.reject(ex.message)
        }
        return m
    }

    internal fun getUrl(call: PluginCall): String? {
        val urlString = call.getString("url")
        val p = call.getObject("params") ?: JSObject()
        val params = p.toParamsMap()

        if (urlString.isNullOrEmpty()) {
            call.reject("Must provide a URL")
            return null
        }

        if (params.isEmpty()) {
            return urlString
        }

        val httpBuilder = urlString.toHttpUrlOrNull()?.newBuilder()
        // Example: params {q: "a", ids: ["1","2"]} append ?q=a&ids=1&ids=2; numbers, booleans and
        // other value types are skipped.
        for ((key, value) in params) {
            when (value) {
                is String -> {
                    httpBuilder?.addQueryParameter(key, value)
                }

                is JSONArray -> {
                    for (i in 0 until value.length()) {
                        httpBuilder?.addQueryParameter(key, value.getString(i))
                    }
                }

                else -> { }
            }
        }
        return httpBuilder?.build().toString()
    }

    internal fun getBody(call: PluginCall): RequestBody {
        val data = call.getString("data", "")
        // A non-empty string is sent as is; otherwise the data object is serialised as JSON text,
        // and with neither the body is empty. No media type is attached, so any Content-Type must
        // come from the headers.
        val body = if (data.isNotEmpty()) {
            data
        } else {
            call.getObject("data")?.toString().orEmpty()
        }
        return body.toRequestBody()
    }

    internal fun getHeaders(call: PluginCall): Headers {
        val h = call.getObject("headers") ?: JSObject()
        val headers = h.toStringMap()
        // toHeaders throws on invalid header names or values; the calling plugin methods catch
        // this and reject.
        return headers.toHeaders()
    }


    private fun setCertificatePinner() {
        if (HttpPlugin.isSslPinningEnabled) {
            val assets = context.assets

            try {
                // Получаем список файлов с расширением ".cer"
                val certificateFiles = assets.list("public/certificates")?.filter { it.endsWith(".cer") }

                // Проходим по найденным сертификатам
                certificateFiles?.forEach { certFile ->
                    val inputStream = assets.open("public/certificates/$certFile")
                    val certificate = CertificateFactory.getInstance("X.509")
                        .generateCertificate(inputStream) as X509Certificate

                    // The host pattern is the subject's CN, so "CN=api.example.com, O=Org" gives
                    // "api.example.com".
                    val commonName = certificate.subjectDN.name.substringAfter("CN=").substringBefore(",")
                    // The pin is the Base64 SHA-256 of the encoded public key, in OkHttp's
                    // "sha256/" form.
                    val sha256Hash = MessageDigest.getInstance("SHA-256")
                        .digest(certificate.publicKey.encoded).let {
                            android.util.Base64.encodeToString(it, android.util.Base64.DEFAULT)
                        }

                    certificatePinner.add(commonName, "sha256/$sha256Hash")
                }
            } catch (e: IOException) {
                // Read failures are only logged; pins collected before the failure are still
                // applied below.
                e.printStackTrace()
            }

            okhttpBuilder.certificatePinner(certificatePinner.build())
        }
    }

}
