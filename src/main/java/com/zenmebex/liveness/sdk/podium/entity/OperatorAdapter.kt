/*
 * Gson adapter that turns a JSON string into a ComparisonOperator by matching it against each
 * entry's symbol. Writing emits nothing.
 */
package com.zenmebex.liveness.sdk.podium.entity

import app.gesture.ComparisonOperator
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

internal class OperatorAdapter : TypeAdapter<ComparisonOperator>() {
    override fun read(reader: JsonReader?): ComparisonOperator? {
        val symbol = reader?.nextString()
        // Returns the first entry whose symbol equals the string that was read, or null if none
        // matches.
        return ComparisonOperator.values().find { (it.symbol == symbol) }
    }

    // Writing is not supported; the value is ignored.
    override fun write(writer: JsonWriter?, value: ComparisonOperator?) {
    }
}
