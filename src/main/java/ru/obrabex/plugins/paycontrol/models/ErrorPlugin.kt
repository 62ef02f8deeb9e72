/*
 * Bundles an error's message and numeric code with the PluginCall it belongs to.
 */
package ru.obrabex.plugins.paycontrol.models

import com.getcapacitor.PluginCall

data class ErrorPlugin(
    var message: String,
    var code: Int,
    var call: PluginCall
)
