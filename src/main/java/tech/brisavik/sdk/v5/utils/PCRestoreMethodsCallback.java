/*
 * Returns PCUser.ExtendedAuthMethods on success, or a PCNetError; inherits task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCUser;

public interface PCRestoreMethodsCallback extends PCTaskCallback {

    void success(PCUser.ExtendedAuthMethods extendedAuthMethods);

    void error(PCNetError netError);

}
