/*
 * On success receives a single string named jwt; failures arrive as a DSSError.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

public interface DSSKeyInfoBackupCallback extends DSSErrorHandler {

    void success(String jwt);

}
