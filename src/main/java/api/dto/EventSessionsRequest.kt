/*
 * Serializes a list of log events as a JSON array under the "records" key.
 */
package api.dto

import app.logging.LogEvent
import com.google.gson.annotations.SerializedName

data class EventSessionsRequest(
    @SerializedName("records")
    val records: List<LogEvent>
)
