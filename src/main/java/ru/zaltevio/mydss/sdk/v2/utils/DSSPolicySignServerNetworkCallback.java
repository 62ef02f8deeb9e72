package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSSignServerParams;

/**
 * Sign server parameters callback will be delivered here.
 * <p>
 */
public interface DSSPolicySignServerNetworkCallback extends DSSNetworkErrorHandler {
    /**
     * Called with the sign-server parameters once they are received.
     */
    void success(DSSSignServerParams params);
}
