package com.zenmebex.liveness.sdk.screens

/**
 * How the liveness screen was opened: as LivenessActivity or as LivenessFragment.
 */
enum class OpeningMethod {
    ACTIVITY,
    FRAGMENT
}
