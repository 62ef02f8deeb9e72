/*
 * Callback type for PCKeysProcessor.process: confirmation and declination results arrive through
 * separate one-result methods, and failures arrive as a PCAbstractError.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCConfirmationResult;
import tech.brisavik.sdk.core.PCDeclinationResult;

public interface PCMultipleProcessingCallback {

    void onNextConfirmationResult(PCConfirmationResult confirmationResult);

    void onNextDeclinationResult(PCDeclinationResult declinationResult);

    void error(PCAbstractError error);

}
