/*
 * Adds device, locale, app and SDK identification headers to each outgoing request, plus a fresh
 * random trace ID. The device family is brand and model separated by a space, each falling back as
 * described below.
 */
package interceptor

import android.content.Context
import android.os.Build
import auth.jwt.RequestFactory
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor internal constructor(
    private val context: Context?,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var deviceBrand: String? = RequestFactory.brand
        // A brand of "unknown" counts as missing, so the manufacturer is tried next. With brand
        // "unknown", manufacturer "m1" and model "x2", the family is "m1 x2".
        if ((deviceBrand.isNullOrEmpty()) || (deviceBrand == "unknown"))
            deviceBrand = null
        if (deviceBrand == null) {
            deviceBrand = RequestFactory.manufacturer
            if (deviceBrand.isNullOrEmpty())
                deviceBrand = null
            if (deviceBrand == null)
                deviceBrand = "unknown"
        }
        var deviceModel: String? = RequestFactory.model
        if (deviceModel.isNullOrEmpty())
            deviceModel = null
        if (deviceModel == null)
            deviceModel = "unknown"
        // Uses the first configured locale. With a null context, the locale and package headers
        // are sent as empty strings.
        val locale = context?.resources?.configuration?.let {
            it.locales[0]
        }
        // addHeader appends rather than replaces, so a header that is already on the request ends
        // up there twice.
        val request = chain.request().newBuilder()
            .addHeader("X-Lamb-Device-Platform", "android")
            .addHeader("X-Lamb-Device-OS-Version", Build.VERSION.RELEASE)
            .addHeader("X-Lamb-Device-Family", "$deviceBrand $deviceModel")
            .addHeader("X-Lamb-Device-Locale", locale?.language ?: "")
            .addHeader("X-Lamb-App-Identifier", context?.packageName ?: "")
            .addHeader("X-Lamb-App-Version", "8.7.3")
            .addHeader("X-Lamb-App-Build", "80703")
            .addHeader("X-Lamb-OZSDK-Version", "8.7.3")
            .addHeader("X-Forensic-SDK-Version", "8.7.3")
            .addHeader("X-Forensic-SDK-Build", "80703")
            .addHeader("X-Forensic-SDK-Bundle-ID", context?.packageName ?: "")
            .addHeader("X-Lamb-TraceID", UUID.randomUUID().toString())
        // The trace ID is new for every request. LoggingInterceptor, which runs after this one,
        // reads it to link the request, response and error records.
        return chain.proceed(request.build())
    }
}
