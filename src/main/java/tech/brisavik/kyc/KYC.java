package tech.brisavik.kyc;

import tech.brisavik.sdk.core.PCSDK;

/**
 * The eKYC module's entry point: holds the initialised PCSDK whose context and time the module uses.
 */
public class KYC {

    private static KYC instance;

    private PCSDK pcsdk;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized KYC getInstance() {
        if (instance == null) {
            instance = new KYC();
        }
        return instance;
    }

    public void init(PCSDK pcsdk) {
        this.pcsdk = pcsdk;
    }

    /**
     * This returns null until init has run. A later init call replaces the held instance.
     */
    public PCSDK getPCSDK() {
        return pcsdk;
    }
}
