/*
 * Posts true on success or false on error into the given queue, so a caller can block on take()
 * until the outcome arrives.
 */
package app.logging

import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.exceptions.OzException
import java.util.concurrent.ArrayBlockingQueue

internal class QueueStatusListener(private val queue: ArrayBlockingQueue<Boolean>) :
    StatusListener<Unit> {
    override fun onError(error: OzException) {
        queue.put(false)
    }
    override fun onSuccess(result: Unit) {
        queue.put(true)
    }
}
