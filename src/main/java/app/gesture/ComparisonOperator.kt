package app.gesture

/**
 * Represents the available comparison operators
 *
 * @property symbol symbol representation of the operator
 * @property operation functional block for the operator
 */
enum class ComparisonOperator(val symbol: String, val operation: (Float, Float) -> Boolean) {
    LT("<", { a, b -> a < b }),
    LE("<=", { a, b -> a <= b }),
    GT(">", { a, b -> a > b }),
    GE(">=", { a, b -> a >= b }),
    /**
     * This is exact float equality, so 0.1f + 0.2f compared with 0.3f may fail. If either side is
     * NaN, every operator returns false except NE, which returns true.
     */
    EQ("==", { a, b -> a == b }),
    NE("!=", { a, b -> a != b });
}
