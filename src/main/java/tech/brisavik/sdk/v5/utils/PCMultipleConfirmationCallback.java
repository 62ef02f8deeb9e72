/*
 * Receives one PCConfirmationResult per onNextResult call, or a PCAbstractError; no task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCConfirmationResult;

public interface PCMultipleConfirmationCallback {

    void onNextResult(PCConfirmationResult confirmationResult);

    void error(PCAbstractError error);
}
