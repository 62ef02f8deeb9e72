/*
 * Callback that receives a single DSSError when an operation fails.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

public interface DSSErrorHandler extends DSSAnyCallback {

    void error(DSSError error);

}
