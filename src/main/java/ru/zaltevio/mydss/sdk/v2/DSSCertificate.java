package ru.zaltevio.mydss.sdk.v2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Class that describes a dss certificate
 */
public final class DSSCertificate extends ApiImportable implements Serializable {

    /**
     * Package-private constructor; instances are filled by importFromAPI and must be checked for
     * the imported flag.
     */
    DSSCertificate() { }

    String containerName;

    KeysSourceIdentifier keysSourceIdentifier;

    String dssCertificateId;
    String content;
    String dssCertificateRequestId;
    Type type;
    /**
     * Lifetime bounds as longs, read straight from the notBefore and notAfter fields of the reply.
     */
    long notBefore, notAfter;
    State state;
    String friendlyName;
    int caId;
    boolean isDefault, isClient, isArchived;

    /**
     * The DN maps are final and returned directly by their getters, so callers share the same
     * instance. issuerDN is never filled by importFromAPI.
     */
    final HashMap<String, String> subjectDN = new HashMap<>();
    final HashMap<String, String> issuerDN = new HashMap<>();

    public enum Type {
        Req, Crt
    }

    public enum State {
        registration, pending, accepted, rejected, active, out_of_order, hold, revoked, not_valid, sign_wait
    }

    /**
     * @return The keys source identifier of the keys that correspond to this certificate
     */
    public KeysSourceIdentifier getKeysSourceIdentifier() {
        return keysSourceIdentifier;
    }

    /**
     * @return The name of the keys container
     */
    public String getContainerName() {
        return containerName;
    }

    /**
     * @return DSS Certificate ID
     */
    public String getDssCertificateId() {
        return dssCertificateId;
    }

    /**
     * @return DSS ID of the certificate request this certificate was created from
     */
    public String getDssCertificateRequestId() {
        return dssCertificateRequestId;
    }

    /**
     * @return The certificate's human-friendly name
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * @return Type
     */
    public Type getType() {
        return type;
    }

    /**
     * @return Beginning of certificate lifetime
     */
    public long getNotBefore() {
        return notBefore;
    }

    /**
     * @return Expiration date of this certificate
     */
    public long getNotAfter() {
        return notAfter;
    }

    /**
     * @return The state
     */
    public State getState() {
        return state;
    }

    /**
     * @return The certificate's subject
     */
    public HashMap<String, String> getSubjectDN() {
        return subjectDN;
    }

    /**
     * @return The certificate's issuer
     */
    public HashMap<String, String> getIssuerDN() {
        return issuerDN;
    }

    /**
     * @return The certificate's content in base 64
     */
    public String getContent() {
        return content;
    }

    /**
     * @return Whether this certificate is the default for the selected user
     */
    public boolean isDefault() {
        return isDefault;
    }

    /**
     * @return The certificate authority's ID on the DSS
     */
    public int getCaID() {
        return caId;
    }

    /**
     * @return Whether the keys of this certificate are stored on the client
     */
    public boolean isClient() {
        return isClient;
    }

    /**
     * @return Whether the keys of this certificate have been exported to the archive
     */
    public boolean isArchived() {
        return isArchived;
    }

    @Override
    protected DSSCertificate importFromAPI(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);

            // An unknown or missing type string throws, which the outer catch turns into imported
            // = false.
            type = Type.valueOf( jsonObject.getString("type") );
            content = jsonObject.getString("content");
            dssCertificateId = JsonUtils.readString(jsonObject, "cid");
            dssCertificateRequestId = JsonUtils.readString(jsonObject, "rid");

            // cid is mandatory for certificates, rid is mandatory for requests
            if(type == Type.Crt && dssCertificateId == null) {
                DssLog.error("DSSCertificate", "No certificate id for a certificate");
                imported = false;
                return this;
            }
            if(type == Type.Req && dssCertificateRequestId == null) {
                DssLog.error("DSSCertificate", "No request id for a request");
                imported = false;
                return this;
            }

            // notAfter and notBefore are mandatory. If either is missing, the object is marked not
            // imported, even though type and ids are already set.
            notAfter = jsonObject.getLong("notAfter");
            notBefore = jsonObject.getLong("notBefore");

            // A malformed subject DN is logged and skipped. Entries read before the failure stay
            // in the map.
            try {
                // subjectDN may not be included in the reply
                if(jsonObject.has("dn") && !jsonObject.isNull("dn")) {
                    // parse the subject DN
                    JSONObject subjectDNjsonObject = jsonObject.getJSONObject("dn");
                    Iterator<String> keysIterator = subjectDNjsonObject.keys();
                    while(keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        subjectDN.put(key, subjectDNjsonObject.getString(key));
                    }
                }
            }
            catch(Exception e) {
                // it's ok if nothing is parsed
                DssLog.info("DSSCertificate", "Failed to import distinguished name: " + e);
            }

            // If state is missing or unknown, it stays null and the import still succeeds. Callers
            // comparing state must allow for null.
            try {
                // state may not be included in the reply
                state = State.valueOf( jsonObject.getString("state") );
            }
            catch(Exception e) {
                DssLog.error("DSSCertificate", "Failed to import certificate state", e);
            }

            // The remaining fields are read with JsonUtils helpers and do not abort the import.
            caId = JsonUtils.readInt(jsonObject,"caId");
            friendlyName = JsonUtils.readString(jsonObject,"friendlyName");
            isDefault = JsonUtils.readBoolean(jsonObject,"isDefault");
            isClient = JsonUtils.readBoolean(jsonObject,"isClient");
            isArchived = JsonUtils.readBoolean(jsonObject,"isArchived");

            this.imported = true;
        }
        catch(Exception e) {
            DssLog.error("DSSCertificate", "Failed to import certificate", e);
            this.imported = false;
        }
        return this;
    }

    @Override
    public String toString() {
        return "DSSCertificate{" +
                "certificateId='" + dssCertificateId + '\'' +
                ", requestId='" + dssCertificateRequestId + '\'' +
                ", caID=" + caId +
                ", notBefore=" + notBefore +
                ", notAfter=" + notAfter +
                ", state=" + state +
                ", type=" + type +
                ", friendlyName='" + friendlyName + '\'' +
                ", isDefault=" + isDefault +
                ", isClient=" + isClient +
                ", isArchived=" + isArchived +
                '}';
    }
}
