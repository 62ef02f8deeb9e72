package ru.zaltevio.mydss.sdk.v2;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Хранит входной и выходной потоки операции, вызванной из SDK,
 * и позволяет принудительно отменить операцию, закрыв эти потоки.
 */
public final class AsyncTask {

    private static final String LOG_TAG = "AsyncTask";

    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private boolean finished = false;
    /**
     * Marked volatile because cancel() may be called from a thread other than the one running the
     * operation.
     */
    private volatile boolean cancelled = false;

    protected AsyncTask() {
        // Not instantiated from outside the package.
    }

    protected void setInputStream(InputStream value) {
        DssLog.verbose(LOG_TAG,  (value == null ? "Clearing" : "Setting") + " input stream");
        inputStream = value;
    }

    protected void setOutputStream(OutputStream value) {
        DssLog.verbose(LOG_TAG, (value == null ? "Clearing" : "Setting") + " output stream");
        outputStream = value;
    }

    /**
     * Выполняет принудительную отмену операции путем закрытия заданных InputStream и OutputStream.
     * Ничего не делает, если задача уже завершена или уже отменена.
     */
    public void cancel() {
        if (finished) {
            DssLog.verbose(LOG_TAG, "Task has been already finished");
            return;
        }

        if (cancelled) {
            DssLog.verbose(LOG_TAG, "Task has been already cancelled");
            return;
        }

        // The flag is set before the streams are closed, so code whose read or write fails because
        // of the close can already see isCancelled() return true and tell a cancellation from a
        // real I/O error.
        cancelled = true;

        // A stream that was never set or was cleared with null is skipped, so cancel() before any
        // stream is attached only marks the task cancelled.
        if (inputStream != null) {
            // Each stream is closed in its own try block, so a failure closing the input stream
            // still lets the output stream be closed.
            try {
                DssLog.verbose(LOG_TAG, "Trying to close input stream");
                inputStream.close();
            } catch (Exception e1) {
                DssLog.warning(LOG_TAG, "Failed to close input stream", e1);
            }
        }

        if (outputStream != null) {
            try {
                DssLog.verbose(LOG_TAG, "Trying to close output stream");
                outputStream.close();
            } catch (Exception e2) {
                DssLog.warning(LOG_TAG, "Failed to close output stream", e2);
            }
        }
    }

    /**
     * Помечает задачу как завершенную; после этого cancel() ничего не делает.
     */
    protected void finish() {
        finished = true;
    }

    /**
     * Возвращает indicator того, была ли вызвана принудительная отмена операции методом AsyncTask::cancel
     * @return true - если был произведен вызов AsyncTask::cancel
     */
    protected boolean isCancelled() {
        return cancelled;
    }
}
