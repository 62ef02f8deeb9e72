/*
 * Sends the verifier list as enum names, kept in order, in a verifiers array.
 */
package ru.obrabex.plugins.paycontrol.models

import com.getcapacitor.JSObject
import org.json.JSONArray
import tech.brisavik.kyc.KYCSession

data class VerifiersResult(
    var verifers: List<KYCSession.Verifier>,
)  : PluginResult {
    override fun getResult(): JSObject {
        return JSObject().put("verifiers",
            JSONArray(
                this.verifers.map{ it.name }
            )
        )
    }
}
