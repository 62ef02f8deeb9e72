/*
 * Turns each kind of OzAbstractMedia into a Gson JsonObject. A "type" discriminator comes first,
 * then the kind's own fields, each passed through the Gson context. A null media yields JsonNull.
 */
package com.zenmebex.liveness.sdk.core.model

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class OzMediaJsonSerializer : JsonSerializer<OzAbstractMedia> {

	@Suppress("DEPRECATION")
	override fun serialize(
		media: OzAbstractMedia?,
		type: Type?,
		context: JsonSerializationContext?
	): JsonElement = when (media) {
		is OzAbstractMedia.OzVideo -> {
			JsonObject().apply {
				addProperty("type", "video")
				// A null context gives a null element, which Gson's JsonObject.add stores as
				// JsonNull.
				add("tag", context?.serialize(media.tag))
				add("videoPath", context?.serialize(media.videoPath))
				add("bestShotPath", context?.serialize(media.bestShotPath))
				add("preferredMediaPath", context?.serialize(media.preferredMediaPath))
				add("additionalTags", context?.serialize(media.additionalTags))
				add("hash", context?.serialize(media.hash))
				// This key is snake_case, unlike the camelCase keys above it.
				add("meta_data", context?.serialize(media.metaData))
			}
		}
		is OzAbstractMedia.OzDocumentPhoto -> {
			JsonObject().apply {
				// Photos write no hash property, while video and shot objects do.
				addProperty("type", "photo")
				add("tag", context?.serialize(media.tag))
				add("photoPath", context?.serialize(media.photoPath))
				add("additionalTags", context?.serialize(media.additionalTags))
				add("meta_data", context?.serialize(media.metaData))
			}
		}
		is OzAbstractMedia.OzShotSet -> {
			JsonObject().apply {
				addProperty("type", "shot")
				add("tag", context?.serialize(media.tag))
				add("archivePath", context?.serialize(media.archivePath))
				add("additionalTags", context?.serialize(media.additionalTags))
				add("hash", context?.serialize(media.hash))
				add("meta_data", context?.serialize(media.metaData))
			}
		}
		null -> JsonNull.INSTANCE
	}
}
