package ru.zaltevio.mydss.sdk.v2.utils;

/**
 * Pfx request callback, pfx data will be delivered here.
 * <p>
 */
public interface DSSPfxNetworkCallback extends DSSNetworkErrorHandler {
    /**
     * Receives the response as raw PKCS#12 bytes.
     */
    void success(byte[] pkcs12);
}
