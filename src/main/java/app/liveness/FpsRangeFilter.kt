/*
 * Keeps fps ranges with upper at most 30 and lower at most 20: [15,30] passes, [24,30] fails.
 */
package app.liveness

import android.util.Range

internal object FpsRangeFilter : (Range<Int>) -> Boolean {
    override fun invoke(range: Range<Int>): Boolean =
        range.upper <= 30 && range.lower <= 20
}
