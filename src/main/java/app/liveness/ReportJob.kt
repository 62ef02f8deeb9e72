/*
 * Finishes a session: waits for any pending license check, then shuts the view down with either
 * the license error or the recorded video URIs.
 */
package app.liveness

import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.exceptions.OzException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReportJob(
    private val owner: BaseLivenessSession,
) {

    suspend fun run() {
        // The hint is shown on the main thread, and only when a license check exists.
        withContext(Dispatchers.Main) {
            if (owner.licenseCheckAsync != null) {
                owner.view.updateHint(R.string.action_hint_license_check_after_capture, null)
            }
        }

        // With no license check the result is null and the else branch runs.
        val licenseResult = owner.licenseCheckAsync?.await()
        if (licenseResult != null && !licenseResult.isSuccess) {
            val licenseError = licenseResult.exceptionOrNull()
            // Uses code 30 when the error is not an OzException; the else branch passes -1 with
            // the video URIs.
            owner.view.shutDown(
                (licenseError as? OzException)?.apiErrorCode ?: 30,
                null,
                licenseError?.message,
            )
        } else {
            owner.view.shutDown(-1, owner.videoUris, null)
        }
    }
}
