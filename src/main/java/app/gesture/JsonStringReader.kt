/*
 * Returns the reader's next string on each call, or null once the current container has no more
 * elements.
 */
package app.gesture

import com.google.gson.stream.JsonReader

class JsonStringReader(private val reader: JsonReader) : () -> String? {
    override fun invoke(): String? {
        return if (reader.hasNext()) {
            return reader.nextString()
        } else null
    }
}
