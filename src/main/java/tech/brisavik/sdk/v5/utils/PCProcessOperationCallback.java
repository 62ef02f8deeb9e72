/*
 * Reports a PCOperation together with lists of confirmation and declination results in one result
 * call, or a PCAbstractError; inherits PCTaskCallback's task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import java.util.List;

import tech.brisavik.sdk.core.PCConfirmationResult;
import tech.brisavik.sdk.core.PCDeclinationResult;
import tech.brisavik.sdk.core.PCOperation;

public interface PCProcessOperationCallback extends PCTaskCallback {

    void result(PCOperation operation, List<PCConfirmationResult> confirmations, List<PCDeclinationResult> declinations);

    void error(PCAbstractError error);

}
