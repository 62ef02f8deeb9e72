/*
 * Failure callback with two overloads: a local DSSError or a DSSNetworkError.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

public interface DSSErrorsHandler extends DSSAnyCallback {

    void error(DSSError error);

    void error(DSSNetworkError error);

}
