/*
 * Holds a KYC session's state and converts it to a JSObject through getResult. Enum values are
 * written by their names, and the reason is split into a code and a description. Verifier fields
 * are written only when set. appExtra and analysesResults are held but never written.
 */
package ru.obrabex.plugins.paycontrol.models

import com.getcapacitor.JSObject
import org.json.JSONArray
import tech.brisavik.kyc.KYCSession

data class KycSessionResult(
    var sessionId: String,
    var sessionStatus: KYCSession.SessionStatus,
    var mediaSource: List<KYCSession.MediaSourceType>,
    var appExtra: Map<String, Any>?,
    var verifierName: KYCSession.Verifier?,
    var verifierStatus: KYCSession.VerifierStatus?,
    var analysesResults: MutableMap<String, Any>?,
    var reason: ReasonModel?
) : PluginResult {
    override fun getResult(): JSObject {
        val data = JSObject()
        data.put("sessionId", sessionId)
        //Возвращаем этот статус если сделали автоматическую верификацию и при ней OCR вернул false
        if (sessionStatus == KYCSession.SessionStatus.VERIFYING_OCR_RESULTS
            && verifierStatus == KYCSession.VerifierStatus.VERIFICATION_FAILED
        ) {
            // For example, VERIFYING_OCR_RESULTS with VERIFICATION_FAILED is sent as
            // VERIFICATION_FAILED. Any other pair sends sessionStatus as it is.
            data.put("sessionStatus", KYCSession.SessionStatus.VERIFICATION_FAILED.name)
        } else {
            data.put("sessionStatus", sessionStatus.name)
        }
        data.put("mediaSource", JSONArray(mediaSource.map { it.name }))
        // Safe calls mean a null reason gives neither a code nor a description.
        data.put("reasonCode", reason?.code)
        data.put("reasonDescription", reason?.description)
        verifierName?.let {
            data.put("verifierName", it.name)
        }
        verifierStatus?.let {
            data.put("verifierStatus", it.name)
        }
        return data
    }
}
