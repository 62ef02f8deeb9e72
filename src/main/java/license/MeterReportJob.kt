/*
 * Sends one usage increment for a meter attribute after a delay, then, on success, sets a device
 * flag for per-installation attributes. Any failure is swallowed by runCatching, so the flag is
 * set only when the request returns without throwing.
 */
package license

import api.OnlineApi
import api.dto.IncrementAttributesRequest
import api.dto.MeterAttribute
import kotlinx.coroutines.delay

internal class MeterReportJob(
    private val delayMillis: Long,
    private val sender: OnlineApi,
    private val config: MeterAttribute,
    private val appIdInit: String,
    private val deviceInfoInit: String,
    private val sessionIdInit: String,
    private val license: LicenseManager
) {
    suspend fun run() {
        runCatching {
            delay(delayMillis)
            // appIdInit, deviceInfoInit and sessionIdInit fill activationId, productId and
            // accountId, with appIdInit also passed as the path argument.
            sender.incrementUsageMeterAttribute(
                appIdInit,
                config.id,
                IncrementAttributesRequest(
                    activationId = appIdInit,
                    productId = deviceInfoInit,
                    accountId = sessionIdInit,
                )
            )
        }.onSuccess {
            // Type 1 marks a per-installation attribute; remember that it was already counted
            if (config.findTypeByName() == 1) {
                // with(license) brings the manager's preferences into scope for setting the flag.
                with(license) {
                    preferences.setFlag("com.zenmebex.liveness.sdk.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED")
                }
            }
        }
    }
}
