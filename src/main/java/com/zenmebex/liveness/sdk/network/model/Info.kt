package com.zenmebex.liveness.sdk.network.model

import com.google.gson.JsonObject

/**
 * The server's free-form "info" object of a media (sizes, duration, ...), kept as it came.
 */
typealias Info = JsonObject
