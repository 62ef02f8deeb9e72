/*
 * Stores rule JSON files in the app's private podium_rules directory and parses them into rule
 * objects. loadRules reads an action's file. If that file or any file it includes is absent, it
 * extracts the bundled podium_rules.zip asset over the directory and tries again. updateRules
 * extracts a base64 zip instead when its version sorts after the stored one. loadModelMap reads an
 * output mapping from the same directory, or from a bundled asset.
 */
package app.podium

import android.content.Context
import android.util.Base64
import app.gesture.ActionRules
import app.gesture.OutputInfo
import app.gesture.Rule
import app.json.gson
import app.logging.Logger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.ABFlags
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Type
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object PodiumRules {
    private object JsonEntryFilter : (ZipEntry) -> Boolean {
        override fun invoke(entry: ZipEntry): Boolean {
            return entry.name.endsWith("json")
        }
    }

    fun deserializeRule(
        context: Context,
        element: JsonElement,
        type: Type,
        jsoncontext: JsonDeserializationContext
    ): Rule? {
        // A rule with an include key is replaced by the rule in the named file; if that file
        // parses to null, the element itself is parsed instead.
        val include = element.asJsonObject.get("include")?.asString
        if (include != null) {
            val rule = gson.fromJson(
                File(context.getDir("podium_rules", Context.MODE_PRIVATE), "$include.json").readText(),
                Rule::class.java
            )
            if (rule != null) return rule
        }

        return gson.fromJson(element, Rule::class.java)
    }


    fun readVersion(context: Context): String? {
        // Any failure, such as a missing file, bad JSON or no version key, yields null.
        return runCatching {
            JsonParser.parseString(
                File(context.getDir("podium_rules", Context.MODE_PRIVATE), "version.json").readText()
            ).asJsonObject.get("version").asString
        }.getOrNull()
    }

    fun loadRules(context: Context, action: OzAction): ActionRules {
        val path = context.getDir("podium_rules", Context.MODE_PRIVATE)
        val file = File(path, "${action.rulesFileName}.json")
        if (file.exists()) {
            // check all includes
            val includes = Regex("\"include\"\\s?+:\\s?+\"?([\\w+#\\s]+)\"?").findAll(file.readText())
                .map(GroupExtractor)
            for (include in includes) {
                if (!File(context.getDir("podium_rules", Context.MODE_PRIVATE), "${include}.json").exists()) {
                    // extract again
                    val rules = context.assets.open("podium_rules.zip")
                    extractRules(context, rules.readBytes())
                    // Calling again rereads the action file, so the include checks run against the
                    // freshly extracted set.
                    return loadRules(context, action)
                }
            }
            // The registered adapter sends Rule values through deserializeRule, so includes are
            // resolved while parsing.
            return GsonBuilder()
                .registerTypeAdapter(Rule::class.java, JsonDeserializer<Rule> { element, type, context2 ->
                    deserializeRule(context, element, type, context2)
                })
                .create()
                .fromJson(
                    File(path, "${action.rulesFileName}.json").readText(),
                    ActionRules::class.java
                )
        } else {
            val rules = context.assets.open("podium_rules.zip")
            extractRules(context, rules.readBytes())
            return loadRules(context, action)
        }
    }

    fun loadModelMap(context: Context): LinkedHashMap<String, OutputInfo> {
        val podiumMappingFile = File(context.getDir("podium_rules", Context.MODE_PRIVATE), "podium.tflite.json")
        // A missing or empty file falls back to the bundled asset; extractRules writes any json
        // entry into this directory, so an archive can supply this mapping.
        val update = podiumMappingFile.takeIf { it.exists() && it.length() > 0 }
        val mappingBytes =
            update?.inputStream()?.readBytes() ?: context.assets.open("podium.tflite.json").readBytes()

        val json = String(mappingBytes)
        val gson = Gson()
        val parsed = gson.fromJson(json, JsonObject::class.java)
        val map = LinkedHashMap<String, OutputInfo>()
        // Each top-level key becomes an OutputInfo, kept in the map in parsed key order.
        for (k in parsed.keySet()) {
            map[k] = gson.fromJson(parsed[k], OutputInfo::class.java)
        }
        return map
    }

    fun extractRules(context: Context, rulesData: ByteArray) {
        ZipInputStream(rulesData.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }
                .filter(JsonEntryFilter)
                .forEach { entry ->
                    val path = context.getDir("podium_rules", Context.MODE_PRIVATE)
                    // Archive folders are flattened to the last name segment, and a file of the
                    // same name is overwritten; zip.readBytes reads only the current entry.
                    File(path, "${entry.name.substringAfterLast("/")}")
                        .also { FileOutputStream(it).write(zip.readBytes()) }
                }
        }
    }

    fun updateRules(podiumRules: ABFlags.PodiumRules): Result<Unit> {
        return runCatching {
            val version = podiumRules.version
            val currentVersion = readVersion(OzLivenessSDK.requireContext) ?: "0000"
            // Versions compare as strings, e.g. "0012" sorts after "0011"; with no stored version,
            // the "0000" default lets any higher version apply.
            if (version > currentVersion) {
                Logger.logMessage("OzLivenessSDK", "Updating podium rules from AB constants..")
                val base64 = podiumRules.base64
                // Accepts only padded base64 with no line breaks, whose length is a multiple of
                // four, to suit the NO_WRAP decode below.
                if (!Regex("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$").matches(base64)) {
                    throw IllegalArgumentException("Field doesn't match a base64 format")
                }
                extractRules(OzLivenessSDK.requireContext, Base64.decode(podiumRules.base64, Base64.NO_WRAP))
            }
        }.onFailure {
            // Failures are logged and returned inside the Result rather than thrown.
            Logger.logMessage("OzLivenessSDK", it.message.orEmpty() + "\n" + it.stackTrace.joinToString("\n"))
        }
    }
}
