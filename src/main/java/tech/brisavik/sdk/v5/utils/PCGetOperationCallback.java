/*
 * Hands back one PCOperation, or a PCNetError on failure; inherits task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCOperation;

public interface PCGetOperationCallback extends PCTaskCallback {

    void success(PCOperation operation);

    void error(PCNetError netError);

}
