/*
 * Turns a JSON object into one of three OzAbstractMedia subtypes, choosing the subtype from its
 * "type" string. Each field is read through the Gson context, so nested types such as OzMediaTag
 * use whatever adapters that context has. It is meant to be registered as a Gson deserializer for
 * OzAbstractMedia. Each branch builds its object in one step and fails with JsonParseException as
 * soon as a required field cannot be read.
 */
package com.zenmebex.liveness.sdk.core.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class OzAbstractMediaDeserializer : JsonDeserializer<OzAbstractMedia> {
    /**
     * Required fields are tag, the branch's path and additionalTags, and each throws when absent.
     * bestShotPath, preferredMediaPath and hash may stay null, and meta_data, read from a
     * snake_case key unlike the rest, falls back to an empty map. additionalTags and meta_data use
     * TypeToken.getParameterized so Gson knows the element types of List<String> and Map<String,
     * String>, which a plain class literal would erase. With a null context every required field
     * throws, so no media is built.
     */
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): OzAbstractMedia {
        // Arrays, primitives and JSON null are rejected up front, since every field below is
        // looked up by key on an object.
        if (json !is JsonObject) {
            throw JsonParseException("Cannot parse OzAbstractMedia")
        }
        // Only the exact lowercase strings "video", "photo" and "shot" are accepted; for example
        // "Video" falls to the else branch and fails. A key missing from the object gives a null
        // element, which the context turns into null, so a required field then reaches its elvis
        // throw.
        return when (json.get("type").asString) {
            "video" -> OzAbstractMedia.OzVideo(
                tag = context?.deserialize(json.get("tag"), OzMediaTag::class.java)
                    ?: throw JsonParseException("Cannot parse OzVideo tag is required"),
                videoPath = context?.deserialize(json.get("videoPath"), String::class.java)
                    ?: throw JsonParseException("Cannot parse OzVideo videoPath is required"),
                bestShotPath = context?.deserialize(json.get("bestShotPath"), String::class.java),
                preferredMediaPath = context?.deserialize(
                    json.get("preferredMediaPath"),
                    String::class.java
                ),
                hash = context?.deserialize(json.get("hash"), String::class.java),
                additionalTags = context?.deserialize(
                    json.get("additionalTags"),
                    TypeToken.getParameterized(List::class.java, String::class.java).type
                ) ?: throw JsonParseException("Cannot parse OzVideo additionalTags is required"),
                metaData = context?.deserialize(
                    json.get("meta_data"),
                    TypeToken.getParameterized(
                        Map::class.java,
                        String::class.java,
                        String::class.java
                    ).type
                ) ?: mapOf()
            )
            "photo" -> OzAbstractMedia.OzDocumentPhoto(
                tag = context?.deserialize(json.get("tag"), OzMediaTag::class.java)
                    ?: throw JsonParseException("Cannot parse OzDocumentPhoto tag is required"),
                photoPath = context?.deserialize(json.get("photoPath"), String::class.java)
                    ?: throw JsonParseException("Cannot parse OzDocumentPhoto photoPath is required"),
                additionalTags = context?.deserialize(
                    json.get("additionalTags"),
                    TypeToken.getParameterized(List::class.java, String::class.java).type
                )
                    ?: throw JsonParseException("Cannot parse OzDocumentPhoto additionalTags is required"),
                metaData = context?.deserialize(
                    json.get("meta_data"),
                    TypeToken.getParameterized(
                        Map::class.java,
                        String::class.java,
                        String::class.java
                    ).type
                ) ?: mapOf()
            )
            "shot" -> OzAbstractMedia.OzShotSet(
                tag = context?.deserialize(json.get("tag"), OzMediaTag::class.java)
                    ?: throw JsonParseException("Cannot parse OzShotSet tag is required"),
                archivePath = context?.deserialize(json.get("archivePath"), String::class.java)
                    ?: throw JsonParseException("Cannot parse OzShotSet archivePath is required"),
                additionalTags = context?.deserialize(
                    json.get("additionalTags"),
                    TypeToken.getParameterized(List::class.java, String::class.java).type
                )
                    ?: throw JsonParseException("Cannot parse OzShotSet additionalTags is required"),
                hash = context?.deserialize(json.get("hash"), String::class.java),
                metaData = context?.deserialize(
                    json.get("meta_data"),
                    TypeToken.getParameterized(
                        Map::class.java,
                        String::class.java,
                        String::class.java
                    ).type
                ) ?: mapOf()
            )
            else -> throw JsonParseException("Cannot parse OzAbstractMedia")
        }
    }
}
