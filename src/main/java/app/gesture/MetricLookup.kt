/*
 * Returns the first Metric whose key equals the string, or null.
 */
package app.gesture

internal object MetricLookup: (String) -> Metric? {
    override operator fun invoke(key: String): Metric? {
        return Metric.values().find { it.key == key }
    }
}
