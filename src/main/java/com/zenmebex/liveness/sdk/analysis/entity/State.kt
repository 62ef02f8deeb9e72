/*
 * Internal analysis state with one value, PROCESSING.
 */
package com.zenmebex.liveness.sdk.analysis.entity

internal enum class State {
    PROCESSING
}
