package com.group_ib.sdk;

import android.content.Context;

/**
 * Stand-in for the fraud-scoring SDK's MobileSdk, which no registry serves: the members that
 * tech.brisavik.sdk.core.PCAutoSigner calls, accepting its settings; it collects and sends nothing.
 */
public class MobileSdk {

    public enum Capability {
        MotionCollectionCapability,
        PackageCollectionCapability,
        AccessPointsCollectionCapability,
        ActivityCollectionCapability,
        LocationCapability,
        CellsCollectionCapability
    }

    private MobileSdk() {
    }

    public static void enableDebugLogs() {
    }

    public static MobileSdk init(Context context) {
        return new MobileSdk();
    }

    public MobileSdk setMaxPackagesPerCert(int count) {
        return this;
    }

    public MobileSdk setAttribute(String name, String value) {
        return this;
    }

    public MobileSdk setSessionId(String sessionId) {
        return this;
    }

    public MobileSdk setTargetURL(String targetUrl) {
        return this;
    }

    public MobileSdk setCustomerId(String customerId) {
        return this;
    }

    public MobileSdk enableCapability(Capability capability) {
        return this;
    }

    public MobileSdk disableCapability(Capability capability) {
        return this;
    }

    public void run() {
    }

    public void stop() {
    }
}
