/*
 * Returns a PCCertificateInfo on success; its only failure method takes a PCNetError; inherits
 * task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCCertificateInfo;

public interface PCGetCertificateInfoCallback extends PCTaskCallback {

    void success(PCCertificateInfo certificateInfo);

    void error(PCNetError netError);

}
