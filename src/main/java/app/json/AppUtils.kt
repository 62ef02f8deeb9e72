package app.json

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Size
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAbstractMediaDeserializer
import com.zenmebex.liveness.sdk.core.model.OzMediaJsonSerializer
import com.zenmebex.liveness.sdk.network.JobCanceler
import com.zenmebex.liveness.sdk.network.asCancelable
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shared [Gson] instance with type adapters for [OzAbstractMedia].
 */
val gson = GsonBuilder()
    .registerTypeHierarchyAdapter(OzAbstractMedia::class.java, OzMediaJsonSerializer())
    .registerTypeHierarchyAdapter(OzAbstractMedia::class.java, OzAbstractMediaDeserializer())
    .create()

/**
 * This will launch a coroutine which returns its result via [jobListener]. Returns a cancellation
 * object.
 */
fun <T> launchRequest(
    coroutineScope: CoroutineScope,
    request: suspend () -> T,
    statusListener: StatusListener<T>?
): JobCanceler {
    // Listeners are always called on the main thread, whatever dispatcher runs the suspension;
    // CallbackRunner gives every Throwable to onError as an OzException, an HTTP error with the
    // server's error body.
    @Suppress("UNCHECKED_CAST")
    val runner = CallbackRunner(request, Dispatchers.Main, statusListener as StatusListener<Any?>?, ExceptionMapper)
    return coroutineScope.launch {
        runner.run()
    }.asCancelable()
}

/**
 * Swaps width and height. For example, 640x480 becomes 480x640.
 */
internal fun Size.swapSize() = Size(height, this.width)

internal fun File.md5(): String? = hash("MD5")

// Reads the file in chunks and returns its digest as an upper-case hex string, or null on failure
internal fun File.hash(algorithm: String): String? = runCatching {
    MessageDigest.getInstance(algorithm).let { digest ->
        FileInputStream(this).use { input ->
            val buffer = ByteArray(8192)
            // read returns -1 at end of file, which ends the sequence. Each chunk updates the
            // digest with only the bytes actually read.
            generateSequence { input.read(buffer) }
                .takeWhile { it >= 0 }
                .forEach { digest.update(buffer, 0, it) }
        }
        // Locale.ROOT keeps the hex digits ASCII under any default locale. Each byte gives two
        // characters, so MD5 yields 32.
        digest.digest().joinToString("") { "%02X".format(Locale.ROOT, it) }
    }
}.getOrNull()

/**
 * Returns the word characters inside key[...]. For example, key "id" and text "x id[abc]" give
 * "abc". The key is used as regex syntax, unescaped.
 */
internal fun findGroup(key: String, text: String): String? =
    Regex("$key\\[(\\w+)\\]").find(text)?.groupValues?.getOrNull(1)

/**
 * Checks whether the active network offers a Wi-Fi, cellular, Ethernet or Bluetooth transport.
 */
internal val Context.isNetworkAvailable: Boolean
    get() {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // With no active network the result is false, and capabilities are never queried.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        val hasNetworkCapabilities = capabilities != null
        val hasTransportWiFi =
            hasNetworkCapabilities && capabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val hasTransportCellular =
            hasNetworkCapabilities && capabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        val hasTransportEthernet =
            hasNetworkCapabilities && capabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        val hasTransportBluetooth =
            hasNetworkCapabilities && capabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        return hasTransportWiFi || hasTransportCellular || hasTransportEthernet || hasTransportBluetooth
    }
