/*
 * Returns one PCTransaction, or a PCNetError on failure; inherits task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCTransaction;

public interface PCGetTransactionCallback extends PCTaskCallback {

    void success(PCTransaction transaction);

    void error(PCNetError netError);

}
