/*
 * A plugin result whose getResult sends only the user, converted by toJSObject, under pcUser. The
 * sessionId is held but not returned.
 */
package ru.obrabex.plugins.paycontrol.models

import com.getcapacitor.JSObject
import tech.brisavik.sdk.core.PCUser

data class PCUserResult(
    var pcUser: PCUser,
    var sessionId: String
) : PluginResult {

    override fun getResult(): JSObject {
        return JSObject().put("pcUser", pcUser.toJSObject())
    }
}
