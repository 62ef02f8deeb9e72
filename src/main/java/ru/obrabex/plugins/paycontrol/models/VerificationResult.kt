package ru.obrabex.plugins.paycontrol.models

import com.getcapacitor.JSObject
import tech.brisavik.kyc.KYCSession

data class VerificationResult(
    var verifer: KYCSession.Verifier,
    var retained: Any? = null,
) : PluginResult {

    /**
     * The verifier's name, and under data what the server handed back to open it: the ESIA url, or the SBER_ID
     * parameters as an object; none for the others.
     */
    override fun getResult(): JSObject {
        val jsObj = JSObject().put("verifier", verifer.name)
        retained?.let { jsObj.put("data", if (verifer == KYCSession.Verifier.SBER_ID) JSObject(it as String) else it) }
        return jsObj
    }
}
