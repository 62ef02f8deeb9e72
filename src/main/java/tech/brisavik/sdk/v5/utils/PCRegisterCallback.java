/*
 * No-argument success or PCAbstractError failure, plus PCTaskCallback's default task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCRegisterCallback extends PCTaskCallback {

    void success();

    void error(PCAbstractError error);

}
