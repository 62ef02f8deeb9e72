/*
 * Callback type for PCKeysProcessor.renew: a PCRenewRequest, or a PCAbstractError.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCRenewRequest;

public interface PCRenewRequestCallback {

    void success(PCRenewRequest renewRequest);

    void error(PCAbstractError error);

}
