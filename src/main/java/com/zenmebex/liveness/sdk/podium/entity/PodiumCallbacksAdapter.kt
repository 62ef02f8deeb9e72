package com.zenmebex.liveness.sdk.podium.entity

import app.gesture.CallbackTypeParser
import app.gesture.CallbackWrapper
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import kotlin.sequences.generateSequence

/**
 * This adapter reads a JSON array into a list of callbacks
 */
internal class PodiumCallbacksAdapter : TypeAdapter<List<*>>() {
    override fun read(reader: JsonReader): List<*> {
        reader.beginArray()
        // Each array element is read as a string, and the sequence ends at the first hasNext
        // false, so every element is consumed before endArray.
        val callbacks = generateSequence { if (reader.hasNext()) reader.nextString() else null }
            .mapNotNull { CallbackWrapper(it) as? String }
            .mapNotNull(CallbackTypeParser)
            .toList()
        reader.endArray()
        return callbacks
    }

    // Writing is not supported; the value is ignored.
    override fun write(writer: JsonWriter?, value: List<*>?) {
    }
}
