/*
 * Parses a certificate-status answer into a status, plus optional certificate-request and
 * certificate bytes, and turns the certificate bytes into an X509Certificate on demand. parse
 * looks under "answer" then "certificate_status", maps the status string to Status by enum name,
 * and Base64-decodes the two optional fields.
 */
package tech.brisavik.sdk.core;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

public class PCCertificateInfo {

    public enum Status {
        UNDEFINED,
        CERT_REQUEST_INFO_CREATED,
        CERT_REQUEST_CREATED,
        CERT_ISSUED,
        CERT_ISSUE_ERROR,
        CERT_REVOKED,
        CERT_EXPIRED,
        INVALID
    }

    Status status;
    byte[] certRequest;
    byte[] certificate;

    PCCertificateInfo() {
    }

    static PCCertificateInfo parse(String json) {
        try {
            JSONObject jobject = SdkUtils.parseNestedJson(json, "answer", "certificate_status");

            // A missing or null status makes the whole record unusable and returns null, unlike
            // the optional byte fields.
            if (!jobject.has("status") || jobject.isNull("status")) {
                PcLogger.error("PCCertificateInfo", "No status found in certificate info");
                return null;
            }
            String strStatus = jobject.getString("status");
            Status pcStatus;

            try {
                // valueOf needs the exact, case-sensitive constant name; for example "cert_issued"
                // falls back to UNDEFINED instead of failing the parse.
                pcStatus = Status.valueOf(strStatus);
            } catch (Exception e) {
                // неизвестный статус
                PcLogger.error("PCCertificateInfo", "Unknown type of certificate status", e);
                pcStatus = Status.UNDEFINED;
            }

            PCCertificateInfo certInfo = new PCCertificateInfo();
            certInfo.status = pcStatus;

            if (jobject.has("cert_request") && !jobject.isNull("cert_request"))
                certInfo.certRequest = Base64.decode(jobject.getString("cert_request"), Base64.DEFAULT);

            if (jobject.has("certificate") && !jobject.isNull("certificate"))
                certInfo.certificate = Base64.decode(jobject.getString("certificate"), Base64.DEFAULT);

            return certInfo;
        } catch (Exception e) {
            PcLogger.error("PCCertificateInfo", "Exception caught while parsing certificate info", e);
            return null;
        }
    }

    /**
     * Returns certificate structure
     * @return Certificate, if certificate is available, else null
     */
    public X509Certificate getCertificate() {
        // The bytes are parsed on every call with no caching; absent or unparsable data gives
        // null.
        if (certificate == null)
            return null;

        try {
            CertificateFactory x509Factory = CertificateFactory.getInstance("X.509");

            return (X509Certificate) x509Factory.generateCertificate(new ByteArrayInputStream(certificate));
        } catch (Exception e) {
            PcLogger.error("PCCertificateInfo", "Cannot parse certificate", e);
        }

        return null;
    }

    public byte[] getCertRequest() {
        return certRequest;
    }

    /**
     *  Returns raw certificate data
     * @return Raw certificate bytes, or null if not available
     */
    public byte[] getRawCertificate() {
        return certificate;
    }

    public Status getStatus() {
        return status;
    }
}
