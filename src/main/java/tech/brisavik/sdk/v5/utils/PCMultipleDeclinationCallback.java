/*
 * Receives one PCDeclinationResult per onNextResult call, or a PCAbstractError; no task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCDeclinationResult;

public interface PCMultipleDeclinationCallback {

    void onNextResult(PCDeclinationResult declinationResult);

    void error(PCAbstractError error);
}
