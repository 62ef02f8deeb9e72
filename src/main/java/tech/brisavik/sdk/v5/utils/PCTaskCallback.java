/*
 * Optional hooks for a created PCTask and for cancellation; both default to doing nothing.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCTask;

public interface PCTaskCallback {

    default void onTaskCreated(PCTask task) {}

    default void onTaskCancelled() {}

}
