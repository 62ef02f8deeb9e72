/*
 * Mutable holder for the values of a renew request: activation code, HMAC, signature, and a new
 * key pair with its alias and public key signature. Setters store values as given; fields are
 * protected, so package or subclass code reads them directly.
 */
package tech.brisavik.sdk.core;

/**
 * PC renew request
 */

public class PCRenewRequest {


    protected String hmac, signature, activationCode;
    /**
     * The arrays are kept by reference, so later changes by the caller show through.
     */
    protected byte[] newPublicKey, newPrivateKey;
    protected String newKeyAlias, newPublicKeySignature;



    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setHmac(String hmac) {
        this.hmac = hmac;
    }

    public void setNewKeyAlias(String newKeyAlias) {
        this.newKeyAlias = newKeyAlias;
    }

    public void setNewPrivateKey(byte[] newPrivateKey) {
        this.newPrivateKey = newPrivateKey;
    }

    public void setNewPublicKey(byte[] newPublicKey) {
        this.newPublicKey = newPublicKey;
    }

    public void setNewPublicKeySignature(String newPublicKeySignature) {
        this.newPublicKeySignature = newPublicKeySignature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
