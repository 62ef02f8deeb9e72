/*
 * Mutable holder for one server reply: status code, reason phrase, headers, and a text body, a
 * downloaded file or a network error, with every field defaulting to 0 or null.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.io.File;
import java.util.Map;

import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;

/**
 * Network response from the server.
 */
final class NetResponse {
    
    int code = 0;
    String reasonPhrase = null;
    Map headers = null;

    String body = null;

    File file = null;

    DSSNetworkError error = null;

    @Override
    public String toString() {
        // For the error, only its message is printed, or null when no error is set.
        return "__net_Response{" +
                "code=" + code +
                ", reasonPhrase='" + reasonPhrase + '\'' +
                ", headers=" + headers +
                ", body='" + body + '\'' +
                ", file=" + file +
                ", error=" + ((error == null) ? null : error.getMessage()) +
                '}';
    }
}
