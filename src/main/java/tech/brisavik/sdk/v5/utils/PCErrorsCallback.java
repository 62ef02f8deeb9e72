/*
 * Shared failure method for several callbacks, taking a PCError and a PCNetError in one call.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCErrorsCallback extends PCTaskCallback {

    void error(PCError error, PCNetError netError);

}
