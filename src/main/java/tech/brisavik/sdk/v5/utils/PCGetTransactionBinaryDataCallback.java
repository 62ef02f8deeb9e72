/*
 * Returns a PCTransaction with binary data, or PCErrorsCallback's failure.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCTransaction;

public interface PCGetTransactionBinaryDataCallback extends PCErrorsCallback {

    void success(PCTransaction transactionWithBinaryData);

    /**
     * No-op by default, so implementers override it only to watch progress against max.
     */
    default void onProgressChanged(int progress, int max) {}
}
