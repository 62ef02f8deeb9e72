/*
 * Extracts a map entry's value as a list; any non-list or null value fails the cast.
 */
package app.liveness

internal object EntryValueMapper : (Map.Entry<*, *>) -> List<*> {
    override fun invoke(entry: Map.Entry<*, *>): List<*> =
        entry.value as List<*>
}
