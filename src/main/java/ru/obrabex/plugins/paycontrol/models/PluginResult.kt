/*
 * Common contract: each implementing model renders itself as a Capacitor JSObject.
 */
package ru.obrabex.plugins.paycontrol.models

import com.getcapacitor.JSObject

interface PluginResult {
    fun getResult(): JSObject
}
