/*
 * Pairs each metric key with a function that reduces a float array to one float, and MetricLookup
 * finds an entry by that key. Composite entries call other entries' functions, so their input must
 * fit the inner function's expected size.
 */
package app.gesture

import kotlin.math.abs

enum class Metric(val key: String, val function: (values: FloatArray) -> Float) {

    DIFF("diff", Diff),
    SUB("sub", Sub),
    ABS("abs", Abs),
    DEGREES("degrees", Degrees),
    IDENT("ident", Ident),
    ABS_DEGREES("abs_degrees", AbsDegrees),
    MIN("min", Min),
    MAX("max", Max),
    MEAN("mean", Mean),
    MEAN_STRONG("mean_strong", MeanStrong),
    WEIGHTED_MEAN("weighted_mean", WeightedMean),
    MULTI_AND_DIFF("multi_and_diff", MultiAndDiff),
    ABS_MULTI_AND_DIFF("abs_multi_and_diff", AbsMultiAndDiff)
}

/**
 * Divides the first value by the second; under float rules a zero divisor gives Infinity or NaN.
 */
private object Sub: (FloatArray) -> Float {
    override fun invoke(values: FloatArray): Float {
        return values[0] / values[1]
    }
}

private object Diff : (FloatArray) -> Float {
    override fun invoke(values: FloatArray) = values[0] - values[1]
}

private object Abs : (FloatArray) -> Float {
    override fun invoke(values: FloatArray) = abs(values[0])
}

private object AbsDegrees : (FloatArray) -> Float {
    override fun invoke(values: FloatArray) = Metric.ABS.function(floatArrayOf(Metric.DEGREES.function(values)))
}

private object Degrees : (FloatArray) -> Float {
    override fun invoke(values: FloatArray) = (values[0] * 80)
}

private object Ident : (FloatArray) -> Float {
    override fun invoke(values: FloatArray) = (values[0])
}

/**
 * Compares only the first two elements; with a single element, the MAX_VALUE fallback makes that
 * element the result.
 */
private object Min : (FloatArray) -> Float {
    override fun invoke(values: FloatArray) = minOf(
        values[0],
        if (1 <= values.lastIndex) values[1] else Float.MAX_VALUE
    )
}

private object Max : (FloatArray) -> Float {
    override fun invoke(values: FloatArray) = maxOf(
        values[0],
        if (1 <= values.lastIndex) values[1] else -Float.MAX_VALUE
    )
}

private object Mean : (FloatArray) -> Float {
    override fun invoke(values: FloatArray) = values.average().toFloat()
}

private object MeanStrong : (FloatArray) -> Float {
    /**
     * Averages only when exactly ten values are present; otherwise it returns 0.
     */
    override fun invoke(values: FloatArray) = if (values.size == 10) values.average().toFloat() else 0F
}

private object WeightedMean : (FloatArray) -> Float {
    /**
     * Weights element i by i+1 and divides by the weight total, e.g. [2, 4] gives (2 + 8) / 3 ≈
     * 3.33; an empty array gives 0/0, which is NaN.
     */
    override fun invoke(input: FloatArray) = input.mapIndexed { index, d -> d * (index + 1) }.sum() / (1..input.size).sum()
}

private object MultiAndDiff : (FloatArray) -> Float {
    /**
     * Needs at least three values: the first times the second, minus the third.
     */
    override fun invoke(values: FloatArray) = values[0] * values[1] - values[2]
}

private object AbsMultiAndDiff : (FloatArray) -> Float {
    override fun invoke(values: FloatArray) = Metric.ABS.function(floatArrayOf(Metric.MULTI_AND_DIFF.function(values)))
}
