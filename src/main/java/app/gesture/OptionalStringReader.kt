/*
 * Yields the reader's next string, or null once the current JSON array or object has no elements
 * left.
 */
package app.gesture

import com.google.gson.stream.JsonReader

internal class OptionalStringReader(private val reader: JsonReader) : Function0<String?> {
    override fun invoke(): String? {
        return if (reader.hasNext())
            reader.nextString()
        else null
    }
}
