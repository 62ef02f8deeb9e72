package ru.obrabex.plugins.paycontrol.models

import com.getcapacitor.JSObject
import tech.brisavik.kyc.KYCSession

data class VerificationResult(
    var verifer: KYCSession.Verifier,
) : PluginResult {

    /**
     * Resolves to an empty object; the verifier is not included.
     */
    override fun getResult(): JSObject {
        val jsObj = JSObject()

        return jsObj
    }
}
