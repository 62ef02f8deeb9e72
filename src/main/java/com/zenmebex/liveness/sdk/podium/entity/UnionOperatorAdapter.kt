/*
 * Gson adapter that reads a JSON string into a LogicOperator by matching it against each entry's
 * value. Writing emits nothing.
 */
package com.zenmebex.liveness.sdk.podium.entity

import app.gesture.LogicOperator
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

internal class UnionOperatorAdapter : TypeAdapter<LogicOperator>() {
    override fun read(reader: JsonReader?): LogicOperator? {
        val symbol = reader?.nextString()
        // The first matching entry wins, and an unknown string yields null rather than an error.
        return LogicOperator.values().find { (it.value == symbol) }
    }

    // Writing is not supported; the value is ignored.
    override fun write(writer: JsonWriter?, value: LogicOperator?) {
    }
}
