package ru.zaltevio.mydss.sdk.v2;

/**
 * This class extends {@link BaseDSSCertificatesManagerNonQual} and does not contain any specific code.
 */
public class DSSCertificatesManagerNonQual extends BaseDSSCertificatesManagerNonQual {

}
