/*
 * Collects log messages and events, sending messages to logcat and an optional file and storing
 * events encrypted in JournalDatabase for periodic upload. Three background threads do the slow
 * work. One writes queued file lines, one encrypts and stores queued events, and one reads stored
 * batches, shifts their timestamps, uploads them and deletes what was sent. logMessage and
 * recordEvent only enqueue, so their callers never wait on disk or network, while uploadEvents
 * blocks. Property initializers and the init block run in declaration order, so both queues exist
 * before any thread starts.
 */
package app.logging

import android.util.Base64
import android.util.Log
import app.json.gson
import app.logging.LogEvent.EventType
import auth.jwt.MediaFiles
import com.zenmebex.liveness.sdk.core.NativeLibWrapper
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.logging.OzLogging
import java.io.BufferedWriter
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

object Logger {
    var userId: String? = null
    var clientId: String? = null
    /**
     * Generated once per process and stamped on every recorded event.
     */
    var sessionId: String = UUID.randomUUID().toString()
    val dateFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)

    // These queues are read and written asynchronously and on multiple threads.
    @PublishedApi
    internal val fileQueue: LinkedBlockingQueue<Pair<String, String>> = LinkedBlockingQueue()
    private val persistQueue = LinkedBlockingQueue<LogEvent>()

    var config = OzLogging()
    var minLevel: LogLevel = LogLevel.INFO

    /**
     * Started as soon as the object initializes, whether or not file logging is enabled; it waits
     * on fileQueue until a message arrives.
     */
    private var fileLogThread: Thread? = startFileLogWriter()

    /**
     * Interrupting ends the old writer's blocking take(), and joining waits for it to exit, so the
     * file is deleted only after that writer stops and before the new one starts.
     */
    fun restartFileLogging() {
        fileLogThread.let {
            fileLogThread = null
            it?.interrupt()
            it?.join()
        }
        try { MediaFiles.logFile.delete() } catch (e: Throwable) { /* ignore */ }
        fileLogThread = startFileLogWriter()
    }

    fun readFileLog(): String = try {
        MediaFiles.logFile.readBytes().toString(Charset.forName("UTF-8"))
    } catch (e: Throwable) {
        ""
    }

    fun logMessage(tag: String, message: String) {
        val fullMessage = "[${Thread.currentThread()}] $message"
        if (config.allowDefaultLogging) {
            Log.w(tag, fullMessage)
        }
        if (config.allowFileLogging) {
            fileQueue.put(tag to fullMessage)
        }
        // Messages tagged "server" still reach logcat and the file but are not recorded as events.
        if (tag != "server") recordEvent(
            LogEvent.EventType.LOG,
            LogEvent.Context(message = fullMessage)
        )
    }

    fun logError(message: String?, context: LogEvent.Context.ErrorContext? = null) {
        recordEvent(LogEvent.EventType.ERROR, LogEvent.Context(message = message, errorContext = context))
    }

    /** Appends plain text messages into optional log file. It is slow but adequately reliable.  */
    private fun startFileLogWriter() = thread(
        isDaemon = false,
        name = "OzFileLoggingQueue"
    ) {
        try {
            // Opened on the first message. FileOutputStream without append truncates the file, and
            // a failed open leaves this null so the next message tries again.
            var fileWriter: Pair<BufferedWriter, FileDescriptor>? = null
            while (true) {
                fileQueue.take().let { (tag, message) ->
                    if (fileWriter == null) {
                        fileWriter = try {
                            val logFile = MediaFiles.logFile
                            val fileOutputStream = FileOutputStream(logFile)
                            val bufferedWriter = BufferedWriter(OutputStreamWriter(fileOutputStream))
                            bufferedWriter to fileOutputStream.fd
                        } catch (e: Throwable) { null }
                    }

                    fileWriter?.let { (writer, fd) ->
                        try {
                            writer.write("${dateFormat.format(Date())}  $tag: $message")
                            writer.newLine()
                            writer.flush()
                            // Syncing after each line pushes the bytes to the device, trading
                            // speed for keeping lines that were already written.
                            fd.sync()
                        } catch (e: Throwable) {} // We won't be able to write logs to the log file.
                    }
                }
            }
        } catch (e: InterruptedException) {}
    }

    /** Uploads the events and blocks until the server reports the result.  */
    fun uploadEvents(list: ArrayList<LogEvent>): Boolean {
        // The listener posts its result here, and take() blocks this thread until onSuccess or
        // onError puts a value.
        val unblockQueue = ArrayBlockingQueue<Boolean>(1)
        OzLivenessSDK.service.uploadEvents(list, QueueStatusListener(unblockQueue))
        return unblockQueue.take()
    }

    /** Caches an event that is not associated with a particular session.  */
    @PublishedApi
    internal fun recordEvent(
        event: EventType,
        context: LogEvent.Context,
        timestamp: Long? = null
    ) {
        val logEvent = LogEvent(
            id = UUID.randomUUID().toString(),
            timestamp = timestamp ?: System.currentTimeMillis(),
            event = event.wireName,
            context = context,
            sessionId = sessionId,
            scenarioSessionId = clientId,
            actionSessionId = userId
        )

        // For example, with the default minLevel INFO, LOG events map to DEBUG and are dropped,
        // while ERROR and all other events are kept.
        val logLevel = when (logEvent.event) {
            EventType.LOG.wireName -> LogLevel.DEBUG
            EventType.ERROR.wireName -> LogLevel.ERROR
            else -> LogLevel.INFO
        }

        if (minLevel.isAtLeast(logLevel)) {
            config.journalObserver?.update(logEvent.toString())
            persistQueue.put(logEvent)
        }
    }

    init {
        thread(
            isDaemon = false,
            name = "OzPersistLoggingQueue"
        ) {
            while (true) {
                val it = persistQueue.take()
                // Each event becomes JSON, is Base64-encoded, encrypted natively and
                // Base64-encoded again before insertion. An event that fails any of these steps is
                // lost without notice.
                try {
                    val appendBytes = gson.toJson(it).toByteArray()
                    val jsonB64 = Base64.encode(appendBytes, Base64.DEFAULT)
                    val event = Base64.encode(NativeLibWrapper.encryptData(jsonB64), Base64.DEFAULT).toString(Charsets.UTF_8)
                    JournalDatabase.insertEntry(it.timestamp, event)
                } catch (e: Throwable) {
                }
            }
        }
        thread(
            isDaemon = false,
            name = "OzLogSender"
        ) {
            // Delays the first send by two seconds, then starts a sending round every 30 seconds.
            Thread.sleep(2000)
            while (true) {
                var doAgain: Boolean
                // Reset for each round, so the offset is queried once per round and reused for
                // every batch in it.
                var timeOffset: Long? = null
                do {
                    val pair = try {
                        JournalDatabase.readBatch()
                    } catch (e: Throwable) {
                        null
                    }

                    doAgain = if (pair != null && pair.entries.isNotEmpty()) {
                        var uploadStatus: Boolean
                        val offset = timeOffset ?: NtpClient.queryOffset().also { timeOffset = it }

                        // Reverses the storage encoding and skips entries that fail to decode or
                        // parse. Each timestamp is shifted by the offset, so a stored 1000 with an
                        // offset of 250 becomes 1250.
                        val parsedEvents = pair.entries.mapNotNull {
                            try {
                                gson.fromJson(
                                    Base64.decode(
                                        NativeLibWrapper.decryptData(
                                            Base64.decode(it, Base64.DEFAULT)
                                        ),
                                        Base64.DEFAULT
                                    ).toString(Charsets.UTF_8),
                                    LogEvent::class.java
                                ).let { event ->
                                    event.withTimestamp(event.timestamp + offset)
                                }
                            } catch (e: Exception) {
                                null
                            }
                        }
                            .let { arrayListOf(*it.toTypedArray()) }

                        // If no entry in the batch decoded, nothing is uploaded but the status
                        // counts as success, so those rows are still deleted.
                        uploadStatus = parsedEvents.isEmpty() || Logger.uploadEvents(parsedEvents)

                        // Rows are deleted only after a successful upload; after a failure they
                        // stay and are sent again in the next round.
                        if (uploadStatus) try {
                            JournalDatabase.deleteUpTo(pair.lastId)
                        } catch (e: Throwable) {}

                        uploadStatus && pair.hasMore // If more pending, sent them all, not just 100 max.
                    } else false
                } while (doAgain)

                Thread.sleep(30_000)
            }
        }
    }
}
