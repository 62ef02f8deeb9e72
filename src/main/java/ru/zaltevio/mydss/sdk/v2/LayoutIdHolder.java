/*
 * Keeps one layout resource ID for each SDK screen, starting from the bundled dsssdk_fragment_*
 * layouts, and lets each one be replaced by a custom layout. Every setter stores the new ID and
 * then marks MyDss's layouts mapper as changed. Because of this, any replacement raises that flag,
 * even one that sets the same ID again. Getters return whatever value is current.
 */
package ru.zaltevio.mydss.sdk.v2;

/**
 * Holds layout IDs of the SDK fragments, which may be replaced by custom ones.
 */
abstract class LayoutIdHolder {

    /**
     * Default for the awaiting-device screen. Each field keeps its bundled default until its
     * setter runs, and no setter checks that a new ID names a real layout.
     */
    private int awaitingDeviceLayoutId  = R.layout.dsssdk_fragment_awaiting_device;
    private int createPasswordLayoutId  = R.layout.dsssdk_fragment_create_password;
    private int credentialsLayoutId     = R.layout.dsssdk_fragment_credentials;
    private int documentLayoutId        = R.layout.dsssdk_fragment_document;
    private int operationLayoutId       = R.layout.dsssdk_fragment_operation;
    private int operationInfoLayoutId   = R.layout.dsssdk_fragment_operation_info;
    private int profileLayoutId         = R.layout.dsssdk_fragment_profile;
    private int scannerLayoutId         = R.layout.dsssdk_fragment_scanner;

    // Setters

    public void setAwaitingDeviceFragmentLayoutId(int layoutId) {
        this.awaitingDeviceLayoutId = layoutId;
        // The mapper is flagged only after the field is written, so anything that reacts to the
        // flag reads the new ID. The other seven setters follow the same order.
        MyDss.getLayoutsMapper().setChanged(true);
    }

    public void setCreatePasswordFragmentLayoutId(int layoutId) {
        this.createPasswordLayoutId = layoutId;
        MyDss.getLayoutsMapper().setChanged(true);
    }

    public void setCredentialsFragmentLayoutId(int layoutId) {
        this.credentialsLayoutId = layoutId;
        MyDss.getLayoutsMapper().setChanged(true);
    }

    public void setDocumentFragmentLayoutId(int layoutId) {
        this.documentLayoutId = layoutId;
        MyDss.getLayoutsMapper().setChanged(true);
    }

    public void setOperationFragmentLayoutId(int layoutId) {
        this.operationLayoutId = layoutId;
        MyDss.getLayoutsMapper().setChanged(true);
    }

    public void setOperationInfoFragmentLayoutId(int layoutId) {
        this.operationInfoLayoutId = layoutId;
        MyDss.getLayoutsMapper().setChanged(true);
    }

    public void setProfileFragmentLayoutId(int layoutId) {
        this.profileLayoutId = layoutId;
        MyDss.getLayoutsMapper().setChanged(true);
    }

    public void setScannerFragmentLayoutId(int layoutId) {
        this.scannerLayoutId = layoutId;
        MyDss.getLayoutsMapper().setChanged(true);
    }

    // Getters

    public int getAwaitingDeviceFragmentLayoutId()  { return awaitingDeviceLayoutId; }
    /**
     * Getters return the stored ID as is; nothing marks whether it is the default or a
     * replacement.
     */
    public int getCreatePasswordFragmentLayoutId()  { return createPasswordLayoutId; }
    public int getCredentialsFragmentLayoutId()     { return credentialsLayoutId; }
    public int getDocumentFragmentLayoutId()        { return documentLayoutId; }
    public int getOperationFragmentLayoutId()       { return operationLayoutId; }
    public int getOperationInfoFragmentLayoutId()   { return operationInfoLayoutId; }
    public int getProfileFragmentLayoutId()         { return profileLayoutId; }
    public int getScannerFragmentLayoutId()         { return scannerLayoutId; }
}
