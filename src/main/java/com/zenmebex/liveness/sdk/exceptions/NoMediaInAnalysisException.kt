/*
 * Unchecked error whose message embeds the type name of the given analysis.
 */
package com.zenmebex.liveness.sdk.exceptions

import com.zenmebex.liveness.sdk.analysis.entity.Analysis

class NoMediaInAnalysisException(analysis: Analysis) :
    RuntimeException("No media passed to a ${analysis.type.name} analysis")
