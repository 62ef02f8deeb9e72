/*
 * Reports an inProgress flag, plus one entry for each media source with its progress and its size.
 */
package ru.obrabex.plugins.paycontrol.models

import com.getcapacitor.JSObject
import org.json.JSONArray
import org.json.JSONObject
import tech.brisavik.kyc.KYCSession

data class UploadMediaResult(
    var inProgress: Boolean,
    var files: HashMap<KYCSession.MediaSourceType, FileUploaded?>
) : PluginResult {

    override fun getResult(): JSObject {

        val array = JSONArray()
        files.forEach { (key, value) ->
            val length = value?.let { it.length / (1024 * 1024).toDouble() }
            // For a null entry, putting null removes the key, so only type appears.
            val obj = JSONObject().apply {
                put("type", key.name)
                put("progress", value?.progress)
                put("length", length)
            }
            array.put(obj)
        }

        return JSObject()
            .put("inProgress", inProgress)
            .put("files", array)
    }
}
