/*
 * Maps a PCUser to a JSObject that carries only its userId, as pcUserId.
 */
package ru.obrabex.plugins.paycontrol.models

import com.getcapacitor.JSObject
import tech.brisavik.sdk.core.PCUser

fun PCUser.toJSObject(): JSObject {
    return JSObject()
        .put("pcUserId", userId)
}
