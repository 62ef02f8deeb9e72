/*
 * Authenticates the given connection, then stores the token-based connection on the service and
 * installs it with an authorized API for the core or events channel.
 */
package com.zenmebex.liveness.sdk.network

import api.LogChannel
import api.dto.Token

internal suspend fun setConnectionAsync(
    service: ZenmeBexService,
    connection: OzConnection?,
    type: LogChannel
): Token? {
    val token = if (connection != null) {
        service.authInternal(connection)
    } else {
        null
    }
    // Null whenever no token came back, so storeConnection and the channel API receive null as
    // well; the username is copied back because fromToken does not carry it.
    val autorizedConnection: OzConnection? =
        if (token == null || connection == null) null else OzConnection.fromToken(
            connection.baseUrl,
            token
        ).copy(username = connection.username)

    val autorizedApi =
        if (token != null && connection != null) service.apiFactory.createAuthorizedApi(connection, token) else null
    service.storeConnection(type, autorizedConnection)
    // Only CORE and EVENTS update live fields; other channels are only stored.
    when (type) {
        LogChannel.CORE -> {
            service.apiConnection = connection
            service.coreApi = autorizedApi
        }

        LogChannel.EVENTS -> {
            service.eventsConnection = connection
            service.eventsApi = autorizedApi
        }

        else -> {}
    }

    return token
}
