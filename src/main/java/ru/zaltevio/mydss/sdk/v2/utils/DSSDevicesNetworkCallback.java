package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSDevice;

/**
 * Callbacks to handle the server responding on a request to get some devices
 */
public interface DSSDevicesNetworkCallback extends DSSNetworkErrorHandler {
    /**
     * The server successfully returned us the requested devices
     */
    void success(DSSDevice[] devices);
}
