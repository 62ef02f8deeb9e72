/*
 * Pairs two nullable Int counts, singleCount and commonCount, compared by value as a data class.
 */
package com.zenmebex.liveness.sdk.core.model

data class OzAttemptsSettings(val singleCount: Int?, val commonCount: Int?)
