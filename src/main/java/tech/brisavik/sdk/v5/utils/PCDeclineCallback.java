/*
 * No-argument success, or an error that passes a PCError, a PCNetError and a PCDeclination
 * together.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCDeclination;

public interface PCDeclineCallback extends PCTaskCallback {

    void success();

    void error(PCError error, PCNetError netError, PCDeclination declination);

}
