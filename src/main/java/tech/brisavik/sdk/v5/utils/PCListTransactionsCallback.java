/*
 * Delivers transactions as a String array, or a PCNetError; inherits task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCListTransactionsCallback extends PCTaskCallback {

    void success(String[] transactions);

    void error(PCNetError netError);

}
