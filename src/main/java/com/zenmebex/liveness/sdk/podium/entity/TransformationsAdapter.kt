package com.zenmebex.liveness.sdk.podium.entity

import app.gesture.MetricLookup
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import kotlin.sequences.generateSequence

/**
 * This adapter reads a JSON array into a list of transformations
 */
internal class TransformationsAdapter : TypeAdapter<List<*>>() {
    override fun read(reader: JsonReader): List<*> {
        reader.beginArray()
        // Each array element must be a string token; nextString throws otherwise.
        val metrics = generateSequence { if (reader.hasNext()) reader.nextString() else null }
            .mapNotNull { MetricLookup(it) }
            .toList()
        reader.endArray()
        return metrics
    }

    // Writing is not supported; the value is ignored.
    override fun write(writer: JsonWriter?, value: List<*>?) {
    }
}
