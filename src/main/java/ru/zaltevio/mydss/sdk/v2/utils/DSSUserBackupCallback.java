/*
 * Callback that receives a user backup as a string on success.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

public interface DSSUserBackupCallback extends DSSErrorHandler {
    void success(String backup);
}
