/*
 * Builds the JSON request bodies the SDK sends for device registration, certificate operations,
 * PFX handling and document upload. Each static builder fills a fresh org.json JSONObject with
 * chained put calls. It catches any exception, logs it through DssLog under the "Request" tag and
 * still returns the object's text, so a failure yields whatever keys were set before it, down to
 * "{}". Because org.json's put drops a key whose value is null, null arguments leave their fields
 * out rather than sending JSON null. The two registration builders also read device details from
 * the _DeviceInfo singleton at the moment they are called.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Declared abstract so it cannot be instantiated; every builder is a package-private static
 * method.
 */
abstract class JsonRequests {
    /**
     * Parameters do not map to keys by name: alias goes under "userName", subjectName under
     * "alias" and keyAlias under "publicKey". The fingerprint and device properties are put first,
     * so an exception while reading them leaves the body without any of the caller's fields.
     */
    static String buildRegistrationRequest(String alias,
                                           String deviceName,
                                           String subjectName,
                                           PushNotificationData pndt,
                                           String keyAlias,
                                           String uid) {
        JSONObject res = new JSONObject();
        try {
            // osType is 2 when no push data is given and pndt.providerUid otherwise; for example,
            // pndt == null yields osType 2 and no pushAddress key at all.
            res
                .put("deviceFingerprint", _MyDssCore.getInstance().getDeviceFingerprint())
                .put("osVersion", _DeviceInfo.getInstance().getOsVersion2())
                .put("deviceModel", _DeviceInfo.getInstance().getDevice().getModel())
                .put("locale", _DeviceInfo.getInstance().getLanguage2())
                .put("timeZoneUTCOffset", _DeviceInfo.getInstance().getTimeZoneOffset())
                .put("osType", (pndt == null) ? 2 : pndt.providerUid)
                .put("deviceName", deviceName)
                .put("publicKey", keyAlias);
            // Optional fields are added only when non-null; put would drop a null value anyway,
            // and these checks make that omission explicit.
            if (alias != null) {
                res.put("userName", alias);
            }
            if (pndt != null) {
                res.put("pushAddress", pndt.getDeviceToken());
            }
            if (subjectName != null) {
                res.put("alias", subjectName);
            }
            if (uid != null) {
                res.put("uid", uid);
            }
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for registration request", e);
        }
        return res.toString();
    }

    /**
     * Uses the short key "cid" for the certificate id, while the PFX import and archive builders
     * use "certificateId".
     */
    static String buildFriendlyNameRequest(String certificateId,
                                           String newFriendlyName) {
        JSONObject res = new JSONObject();
        try {
            res.put("cid", certificateId).put("friendlyName", newFriendlyName);
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for setting certificate friendly name request", e);
        }
        return res.toString();
    }

    /**
     * The device key alias travels as "kid", the same key buildDeviceDeleteRequest uses for a
     * device id.
     */
    static String buildDeviceCheckupRequest(String deviceKeyAlias,
                                            String uid) {
        JSONObject res = new JSONObject();
        try {
            res.put("kid", deviceKeyAlias).put("uid", uid);
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for device checkup request", e);
        }
        return res.toString();
    }

    static String buildVerificationRequest(String nonce,
                                           String profileHmac) {
        JSONObject res = new JSONObject();
        try {
            // Both values are passed through unchanged; a null nonce or profileHmac simply leaves
            // that key out.
            res.put("nonce", nonce).put("profileHmac", profileHmac);
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for verification request", e);
        }
        return res.toString();
    }

    static String buildPfxImportRequest(String certificateId,
                                        String pin) {
        JSONObject res = new JSONObject();
        try {
            res.put("certificateId", certificateId);
            // Without a pin the body carries only certificateId.
            if (pin != null) {
                res.put("pin", pin);
            }
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for importing PFX", e);
        }
        return res.toString();
    }

    /**
     * Produces exactly the same body as buildPfxDeleteRequest; only the logged message differs, so
     * the endpoint the body is sent to decides the action.
     */
    static String buildUnholdRequest(String certificateId) {
        JSONObject res = new JSONObject();
        try {
            res.put("cid", certificateId);
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for certificate unholding request", e);
        }
        return res.toString();
    }

    static String buildPfxDeleteRequest(String certificateId) {
        JSONObject res = new JSONObject();
        try {
            res.put("cid", certificateId);
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for deleting PFX", e);
        }
        return res.toString();
    }

    static String buildDeviceDeleteRequest(String deviceId) {
        JSONObject res = new JSONObject();
        try {
            res.put("kid", deviceId);
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for device deletion request", e);
        }
        return res.toString();
    }

    /**
     * comment is sent under "tid", and subjectData becomes a nested "dn" object built from the
     * map's entries; caId is always written, including 0.
     */
    static String buildCertificateRequest(int caId,
                                          String comment,
                                          Map subjectData) {
        JSONObject res = new JSONObject();
        try {
            res.put("caId", caId).put("tid", comment).put("dn", new JSONObject(subjectData));
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for certificate request", e);
        }
        return res.toString();
    }

    static String buildCertificateDeleteRequest(String certificateId,
                                                String requestId) {
        JSONObject res = new JSONObject();
        try {
            res.put("cid", certificateId).put("rid", requestId);
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for certificate deletion request", e);
        }
        return res.toString();
    }

    /**
     * isClient is always present as a JSON boolean, since a primitive argument cannot be null.
     */
    static String buildCertificateInstallRequest(String cert,
                                                 boolean clientCertificate) {
        JSONObject res = new JSONObject();
        try {
            res.put("crt", cert).put("isClient", clientCertificate);
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for certificate installation request", e);
        }
        return res.toString();
    }

    static String buildRevokeRequest(String certificateId,
                                     DSSCertificatesManager.RevokeReason revokeReason,
                                     long date) {
        JSONObject res = new JSONObject();
        try {
            // A null reason falls back to CRL_REASON_UNSPECIFIED, so "revokeReason" is never
            // missing from the body.
            if (revokeReason == null) {
                revokeReason = DSSCertificatesManager.RevokeReason.CRL_REASON_UNSPECIFIED;
            }
            // The enum constant's name() is the value sent, so renaming a RevokeReason constant
            // changes what the server receives; date is written as a plain number with no unit
            // conversion.
            res.put("cid", certificateId).put("revokeReason", revokeReason.name()).put("date", date);
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for certificate revocation request", e);
        }
        return res.toString();
    }

    static String buildHoldRequest(String certificateId,
                                   long holdDate,
                                   long unholdDate) {
        JSONObject res = new JSONObject();
        try {
            // Both dates are written as given, with no check that holdDate comes before
            // unholdDate.
            res.put("cid", certificateId).put("holdDate", holdDate).put("unholdDate", unholdDate);
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for certificate holding request", e);
        }
        return res.toString();
    }

    static String buildDefaultCertificateRequest(String certificateId) {
        JSONObject res = new JSONObject();
        try {
            // isDefault is fixed to true, so this body can only set a default, never clear one.
            res.put("cid", certificateId).put("isDefault", true);
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for setting default certificate request", e);
        }
        return res.toString();
    }

    static String buildSignedCertificateRequest(int caId,
                                                String comment,
                                                HashMap subjectData,
                                                byte[] request) {
        JSONObject res = new JSONObject();
        try {
            // Unlike buildCertificateRequest, comment goes under "requestId", and the raw request
            // bytes are Base64-encoded by ByteUtils into "content".
            res.put("caId", caId).put("requestId", comment).put("dn", new JSONObject(subjectData)).put("content", ByteUtils.encodeBase64(request));
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for signed certificate request", e);
        }
        return res.toString();
    }

    static String buildArchivedCertificateRequest(String certificateId,
                                                  byte[] pfxChain,
                                                  String pin) {
        JSONObject res = new JSONObject();
        try {
            // The PFX chain is Base64-encoded before it is inserted, and pin is added only when
            // non-null.
            res.put("certificateId", certificateId).put("pfx", ByteUtils.encodeBase64(pfxChain));
            if (pin != null) {
                res.put("pin", pin);
            }
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for archived certificate", e);
        }
        return res.toString();
    }

    static String buildDocumentUploadRequest(String documentInfo,
                                             String snippetTemplate,
                                             String previewTemplate) {
        JSONObject res = new JSONObject();
        try {
            // These keys are capitalized, unlike the lowercase keys in every other builder here.
            res.put("DocumentInfo", documentInfo)
                .put("SnippetTemplate", snippetTemplate)
                .put("PreviewTemplate", previewTemplate);
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for MDAG-UPLOAD", e);
        }
        // Returns the Base64 of the JSON's UTF-8 bytes rather than JSON text; even after a logged
        // failure, the partial object is still encoded.
        return ByteUtils.encodeBase64(res.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A slimmer variant of buildRegistrationRequest with no fingerprint, public key, user name,
     * alias or uid. osType and pushAddress follow the same pndt rule, and its error log reuses the
     * registration message text, so a log line alone does not tell the two apart.
     */
    static String buildDeviceRegistrationRequest(PushNotificationData pndt,
                                                 String deviceName) {
        JSONObject res = new JSONObject();
        try {
            res
                .put("osVersion", _DeviceInfo.getInstance().getOsVersion2())
                .put("deviceModel", _DeviceInfo.getInstance().getDevice().getModel())
                .put("locale", _DeviceInfo.getInstance().getLanguage2())
                .put("timeZoneUTCOffset", _DeviceInfo.getInstance().getTimeZoneOffset())
                .put("osType", (pndt == null) ? 2 : pndt.providerUid);
            if (pndt != null) {
                res.put("pushAddress", pndt.getDeviceToken());
            }
            if (deviceName != null) {
                res.put("deviceName", deviceName);
            }
        }
        catch (Exception e) {
            DssLog.error("Request", "Got exception while constructing JSON for registration request", e);
        }
        return res.toString();
    }
}
