/*
 * Signals completion without data; failures arrive through either inherited error overload.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

public interface DSSImportPfxCallback extends DSSErrorsHandler {

    void success();

}
