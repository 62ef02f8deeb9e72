/*
 * Returns a PCUser on success; failures use PCErrorsCallback's PCError and PCNetError pair.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCUser;

public interface PCRestoreCallback extends PCErrorsCallback {

    void success(PCUser mUser);

}
