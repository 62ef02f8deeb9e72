/*
 * Returns a PCUser on success, or a PCAbstractError; inherits task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCUser;

public interface PCRenewCallback extends PCTaskCallback {

    void success(PCUser user);

    void error(PCAbstractError error);

}
