/*
 * No-argument success, or an error that passes a PCError, a PCNetError and a PCConfirmation
 * together.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCConfirmation;

public interface PCSignCallback extends PCTaskCallback {

    void success();

    void error(PCError error, PCNetError netError, PCConfirmation confirmation);

}
