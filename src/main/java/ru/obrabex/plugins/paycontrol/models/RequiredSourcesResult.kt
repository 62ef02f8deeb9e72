/*
 * Sends the required media source types as their enum names, in a mediaSource array.
 */
package ru.obrabex.plugins.paycontrol.models

import com.getcapacitor.JSObject
import org.json.JSONArray
import tech.brisavik.kyc.KYCSession

data class RequiredSourcesResult(
    var mediaSource: List<KYCSession.MediaSourceType>,
) : PluginResult {
    override fun getResult(): JSObject {
        // If PHOTO_PASSPORT_PAGES_2_3 comes first, the stored list itself is reversed, so
        // [PAGES_2_3, A, B] becomes [B, A, PAGES_2_3] for this call and for later ones.
        if (this.mediaSource.firstOrNull() == KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGES_2_3) {
            this.mediaSource = this.mediaSource.reversed();
        }

        return JSObject().put("mediaSource",
            JSONArray(
                this.mediaSource.map{ it.name }
            )
        )
    }
}
