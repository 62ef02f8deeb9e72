package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSDevice;

/**
 * Callbacks to handle the server responding on a request to get a certain device
 */
public interface DSSDeviceNetworkCallback extends DSSNetworkErrorHandler {
    /**
     * The server successfully returned us the requested device
     */
    void success(DSSDevice dev);
}
