package ru.zaltevio.mydss.sdk.v2;

import ru.zaltevio.mydss.sdk.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPolicySignServerNetworkCallback;

/**
 * The project policy Manager, which is the entry point into the set of methods for interacting with
 * the project policy of the cloud signature service
 */
public final class DSSPolicyManager {

    /**
     * Requests from the service the parameters of the cloud signature service.
     *
     * @param dssUser  The DSSUser instance
     * @param callback The callback listener. The DSSParams object is passed as a parameter
     */
    public static void getDSSParams(final DSSUser dssUser, final DSSPolicyNetworkCallback callback) {
        // Takes the service URL from the user, so dssUser must not be null.
        DssLog.invoked("DSSPolicyManager", "getDSSParams() for " + dssUser);
        DSSNetworkManager.getInstance().getPolicy(dssUser.serviceUrl, callback);
    }

    /**
     * Requests from the service the parameters of the signing service.
     *
     * @param dssUser  The DSSUser instance
     * @param callback The callback object
     */
    public static void getDSSSignParams(final DSSUser dssUser, final DSSPolicySignServerNetworkCallback callback) {
        DssLog.invoked("DSSPolicyManager", "getDSSSignParams() for " + dssUser);
        // The false flag asks for the basic sign server policy; getDSSSignParamsExtended passes
        // true.
        DSSNetworkManager.getInstance().getPolicySignServer(dssUser, false, callback);
    }

    /**
     * Requests from the service the extended parameters of the signature service.
     *
     * @param dssUser  The DSSUser instance
     * @param callback The callback object
     */
    public static void getDSSSignParamsExtended(final DSSUser dssUser,
                                                final DSSPolicySignServerNetworkCallback callback) {
        DssLog.invoked("DSSPolicyManager", "getDSSSignParamsExtended() for " + dssUser);
        DSSNetworkManager.getInstance().getPolicySignServer(dssUser, true, callback);
    }

    /**
     * Same as the DSSUser overload, for when only the service URL is known, for example before any
     * user exists.
     */
    public static void getDSSParams(final String serviceURL, final DSSPolicyNetworkCallback callback) {
        DssLog.invoked("DSSPolicyManager", "getDSSParams() for " + serviceURL);
        DSSNetworkManager.getInstance().getPolicy(serviceURL, callback);
    }
}
