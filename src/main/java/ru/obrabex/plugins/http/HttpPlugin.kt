/*
 * Exposes HTTP request methods to the Capacitor web layer and delegates the work to Http. request
 * chooses a verb method from the call's "method" option. Each verb method builds a URL and
 * headers, plus a body for POST, PUT, PATCH and DELETE, then passes the request to
 * Http.sendRequest. setServerTrustMode toggles the shared pinning flag and rebuilds the client. A
 * null from a helper means the call was already rejected, so the method just returns; any thrown
 * error becomes a rejection carrying its message.
 */
package ru.obrabex.plugins.http

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import okhttp3.Request

@CapacitorPlugin(name = "Http")
class HttpPlugin : Plugin() {

    private lateinit var impl: Http

    override fun load() {
        super.load()
        // Http needs the bridge's context to read the bundled certificate assets.
        impl = Http(this.bridge.context)
    }

    @PluginMethod
    fun setServerTrustMode(call: PluginCall) {
        try {
            // Only the exact value "pinned" enables pinning; any other value, or none, disables
            // it.
            isSslPinningEnabled = call.getString("trustMode") == "pinned"
            // The flag takes effect only when the client is rebuilt, so this refresh must follow
            // the assignment.
            impl.refreshClient()
            call.resolve()
        } catch (e: Throwable) {
            call.reject(e.message ?: "Неизвестная ошибка")
        }
    }

    @PluginMethod
    fun request(call: PluginCall) {
        try {
            val method = impl.getMethod(call) ?: return
            // The when covers every RequestMethod value, so each accepted method reaches a
            // handler.
            when (method) {
                RequestMethod.GET -> get(call)
                RequestMethod.POST -> post(call)
                RequestMethod.PUT -> put(call)
                RequestMethod.DELETE -> del(call)
                RequestMethod.PATCH -> patch(call)
                RequestMethod.HEAD -> head(call)
            }
        } catch (e: Throwable) {
            call.reject(e.message ?: "Неизвестная ошибка")
        }
    }

    @PluginMethod
    fun get(call: PluginCall) {
        try {
            val requestBuilder = Request.Builder()
            val url = impl.getUrl(call) ?: return
            val request = requestBuilder.url(url)
                .headers(impl.getHeaders(call))
                .get()
                .build()
            impl.sendRequest(call, request)
        } catch (e: Throwable) {
            call.reject(e.message ?: "Неизвестная ошибка")
        }
    }


    @PluginMethod
    fun post(call: PluginCall) {
        try {
            val requestBuilder = Request.Builder()
            val url = impl.getUrl(call) ?: return
            val request = requestBuilder.url(url)
                .headers(impl.getHeaders(call))
                .post(impl.getBody(call)).build()
            impl.sendRequest(call, request)
        } catch (e: Throwable) {
            call.reject(e.message ?: "Неизвестная ошибка")
        }
    }

    @PluginMethod
    fun put(call: PluginCall) {
        try {
            val requestBuilder = Request.Builder()
            val url = impl.getUrl(call) ?: return
            val request = requestBuilder.url(url)
                .headers(impl.getHeaders(call))
                .put(impl.getBody(call))
                .build()
            impl.sendRequest(call, request)
        } catch (e: Throwable) {
            call.reject(e.message ?: "Неизвестная ошибка")
        }
    }

    @PluginMethod
    fun patch(call: PluginCall) {
        try {
            val requestBuilder = Request.Builder()
            val url = impl.getUrl(call) ?: return
            val request = requestBuilder.url(url)
                .headers(impl.getHeaders(call)).patch(impl.getBody(call)).build()
            impl.sendRequest(call, request)
        } catch (e: Throwable) {
            call.reject(e.message ?: "Неизвестная ошибка")
        }
    }

    @PluginMethod
    fun del(call: PluginCall) {
        try {
            val requestBuilder = Request.Builder()
            val url = impl.getUrl(call) ?: return
            val request = requestBuilder.url(url)
                .headers(impl.getHeaders(call))
                .delete(impl.getBody(call))
                .build()
            impl.sendRequest(call, request)
        } catch (e: Throwable) {
            call.reject(e.message ?: "Неизвестная ошибка")
        }
    }

    @PluginMethod
    fun head(call: PluginCall) {
        try {
            val requestBuilder = Request.Builder()
            val url = impl.getUrl(call) ?: return
            val request = requestBuilder.url(url)
                .headers(impl.getHeaders(call))
                .head()
                .build()
            impl.sendRequest(call, request)
        } catch (e: Throwable) {
            call.reject(e.message ?: "Неизвестная ошибка")
        }
    }

    companion object {
        /**
         * Shared by all plugin instances and read by Http whenever it rebuilds its client.
         */
        var isSslPinningEnabled = false
    }
}
