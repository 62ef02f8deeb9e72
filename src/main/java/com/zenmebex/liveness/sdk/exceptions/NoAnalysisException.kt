/*
 * Unchecked error with a fixed message reporting a request that has no analyses.
 */
package com.zenmebex.liveness.sdk.exceptions

class NoAnalysisException : RuntimeException("No analyses passed to AnalysisRequest")
