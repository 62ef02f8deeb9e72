package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSParams;

/**
 * Service parameters callback will be delivered here.
 * <p>
 */
public interface DSSPolicyNetworkCallback extends DSSNetworkErrorHandler {
    /**
     * Called with the service parameters once they are received.
     */
    void success(DSSParams params);
}
