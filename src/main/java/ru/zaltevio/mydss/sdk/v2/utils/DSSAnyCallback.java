/*
 * Gives callbacks an optional no-op hook for the created task.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.AsyncTask;

public interface DSSAnyCallback {
    default void onTaskCreated(AsyncTask task) {

    }
}
