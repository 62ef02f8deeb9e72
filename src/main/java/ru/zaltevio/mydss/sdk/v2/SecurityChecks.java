/*
 * Runs device-environment checks using the context returned by _MyDssCore.getContext(). One check
 * detects root through the RootBeer library. Another searches installed packages for two listed
 * antivirus packages, falling back to resources and native libraries bundled in the app itself. A
 * third searches for packages on a fixed blacklist. The antivirus and blacklist checks guard
 * against a missing context, and all three catch exceptions from the detection work rather than
 * propagate them. They fall back to different answers.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.scottyab.rootbeer.RootBeer;

/**
 * This class is responsible for checking the side things like root access, installed antivirus applications
 * and installed applications from the black list.
 */
abstract class SecurityChecks {

    /**
     * Matched by exact package name. The instance-initializer block makes this an anonymous
     * ArrayList subclass filled once when the class loads.
     */
    private static final List<String> blackListPackages = new ArrayList<String>() {{
        add("com.teamviewer.quicksupport.market");
        add("com.teamviewer.host.market");
        add("com.teamviewer.pilot");
    }};

    protected static boolean isRooted() {
        DssLog.debug("SecurityManager", "Checking root access");

        // A new checker is built on each call. This line and setLogging run outside the try, so
        // only the detection call itself is guarded.
        RootBeer rootBeer = new RootBeer(_MyDssCore.getContext());

        //Enable RootBeer logging only when all four low bits of the log level are set
        boolean devMode = ((DssLog.getLevel() & 0xf) == 15);
        rootBeer.setLogging(devMode);

        try {
            // Uses RootBeer's variant that leaves the BusyBox check out of the verdict.
            return rootBeer.isRootedWithoutBusyBoxCheck();
        } catch (Throwable t) {
            DssLog.error("SecurityManager", "Cannot check root access", t);
            // Any Throwable here, errors included, yields "not rooted".
            return false;
        }
    }

    /**
     * Enumerates the list of installed apps on the device and detects if there is
     * any Kaspersky Antivirus installed or an antivirus built in the application.
     * @return true if an antivirus is found or the check has failed.
     */
    protected static boolean hasAntivirusInstalled() {
        DssLog.debug("SecurityManager", "Checking if an antivirus is installed");
        boolean result = false;
        Context context = _MyDssCore.getContext();
        // Without a context the answer is false, the opposite of the true returned by the
        // exception fallback below.
        if (context == null) {
            DssLog.error("SecurityManager", "App context is not passed or lost, cannot check for dangerous apps");
            return result;
        }

        List<String> dangerousApps = new ArrayList<>(Arrays.asList(
                "com.kaspersky.kes",
                "com.kms.free"
        ));

        try {
            PackageManager packageManager = context.getPackageManager();
                List<PackageInfo> packs = packageManager.getInstalledPackages(
                        PackageManager.GET_PERMISSIONS
                                | PackageManager.GET_PROVIDERS
                );
                for (PackageInfo pi : packs) {
                    // A listed package counts only when it reports requested permissions; one
                    // whose requestedPermissions is null is skipped.
                    if (pi != null && pi.requestedPermissions != null && dangerousApps.contains(pi.packageName)) {
                        result = true;
                        break;
                    }
                }
                // The bundled-antivirus check runs only when no installed package matched.
                if (!result) {
                    result = hasBuiltInAntivirus(context);
                }
        } catch (Exception ex) {
            DssLog.error("SecurityManager", "Virus installation checkup has failed");
            return true; //default to "unsafe" result
        }

        return result;
    }

    static HashMap<String, String> findBlackListedApps() {
        DssLog.debug("SecurityManager", "Checking apps from black list");
        // Maps each matched package name to its user-visible label. The map stays empty when
        // nothing matches or the context is missing.
        HashMap<String, String> ourApps = new HashMap<>();
        Context context = _MyDssCore.getContext();
        if (context == null) {
            DssLog.error("SecurityManager", "App context is not passed or lost, cannot check for apps from the black list");
            return ourApps;
        }

        try {
            PackageManager manager = context.getPackageManager();
            List<PackageInfo> packs = manager.getInstalledPackages(
                    PackageManager.GET_PERMISSIONS
                            | PackageManager.GET_PROVIDERS
            );
            for (PackageInfo pi : packs) {
                if (pi != null && blackListPackages.contains(pi.packageName)) {
                    String appName = manager.getApplicationLabel(pi.applicationInfo).toString();
                    ourApps.put(pi.packageName, appName);
                    DssLog.warning("SecurityManager", "App from black list found: package = " + pi.packageName + ", applicationName = " + appName);
                }
            }
            DssLog.debug("SecurityManager", "Finished searching for apps from black list");
        } catch (Exception ex) {
            // Entries found before the failure stay in the returned map, so the result may be
            // partial.
            DssLog.error("SecurityManager", "Failed to obtain apps from black list", ex);
        }
        return ourApps;
    }

    /**
     * Determines if an antivirus is built in the application, judging by its raw resources and native libraries
     * @param context - Android application context
     * @return true if there is an antivirus built in the application
     */
    private static boolean hasBuiltInAntivirus(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // getIdentifier returns 0 when the app's own package has no raw resource of that name.
            int basesId = context.getResources().getIdentifier("bases", "raw", context.getPackageName());
            int avBases = context.getResources().getIdentifier("avbases", "raw", context.getPackageName());
            DssLog.debug("SecurityManager", "Built-in antivirus resources ids: " + basesId + ";" + avBases);

            // Either resource alone is enough to go on to the native library check.
            if (basesId == 0 && avBases == 0) {
                return false;
            }

            // getApplicationInfo can throw NameNotFoundException, which the catch below turns into
            // false.
            String nativeLibDirectory = packageManager.getApplicationInfo(context.getPackageName(), 0).nativeLibraryDir;
            DssLog.debug("SecurityManager", "Antivirus native libs dir: " + nativeLibDirectory);
            if (nativeLibDirectory == null) {
                return false;
            }

            // listFiles returns null when the path is not a directory or cannot be read.
            File[] linkedLibs = new File(nativeLibDirectory).listFiles();
            if (linkedLibs == null) {
                return false;
            }

            for (File linkedLib : linkedLibs) {
                String name = linkedLib.getName();
                DssLog.debug("SecurityManager", "Antivirus lib detected " + name);
                // A case-insensitive match on the whole file name; the first hit ends the scan.
                if (name.equalsIgnoreCase("libapp_services.so")) {
                    DssLog.debug("SecurityManager", "KFP lib found: " + name);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // A failure here means "not present". Because this method catches its own exceptions,
            // the true-on-failure fallback in hasAntivirusInstalled is never reached by them.
            DssLog.error("SecurityManager", "Caught an exception while checking if the antivirus is built in the app", e);
            return false;
        }
    }
}
