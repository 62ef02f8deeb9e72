/*
 * Turns the field_texts map into org.json text, parses that into an OCRResult with Gson, and
 * returns Gson's serialization of the parsed object as a JSObject.
 */
package ru.obrabex.plugins.paycontrol.models

import com.getcapacitor.JSObject
import com.google.gson.Gson
import org.json.JSONObject

data class OCRResult(
    var field_texts: Map<String, Any>,
) : PluginResult {
    override fun getResult(): JSObject {
        val jsonOCRResult = JSONObject(this.field_texts)
        val gson = Gson()
        val pcOCRResult = gson.fromJson(jsonOCRResult.toString(), OCRResult::class.java)
        return JSObject(gson.toJson(pcOCRResult))
    }
}
