/*
 * Collects device and app properties once into a lazily created singleton and serves them through
 * Device and App holders. Field initializers run in declaration order, so context is taken from
 * _MyDssCore before the Device and App constructors call back into the outer helper methods that
 * read it. Values are captured at construction; reset() drops the singleton so the next
 * getInstance reads everything again. Helpers pass strings through normalize, so missing values
 * show up as empty strings.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Returns following groups of properties:
 * <ul>
 *     <li>device: model, manufacturer, OS version, locale, time zone offset</li>
 *     <li>mobile application: it's version, package</li>
 * </ul>
 */
final class _DeviceInfo {

    private static _DeviceInfo instance;

    /**
     * Must stay declared before device and app, whose constructors use it; it can be null, which
     * the locale and package helpers check for.
     */
    protected Context context = _MyDssCore.getContext();
    private final Device device = new Device(this);
    private final App app = new App(this);

    protected _DeviceInfo() {
    }

    /**
     * Null becomes "" and other strings are trimmed; for example, " Pixel " becomes "Pixel".
     */
    private String normalize(String string) {
        if (string == null) {
            return "";
        } else {
            return string.trim();
        }
    }

    /**
     * Splits each line where a colon is followed by whitespace and keeps the first two pieces, so
     * "processor\t: 0" gives the key "processor" (after trim) and the value "0". Lines without
     * such a colon are skipped. On an IOException, the entries read so far are returned.
     */
    private HashMap readCpuInfo() {
        HashMap<String, String> dataArray = new HashMap<>();
        try {

            FileReader fstream = new FileReader("/proc/cpuinfo");
            BufferedReader in = new BufferedReader(fstream, 8192);
            String line;
            String[] data;
            while ((line = in.readLine()) != null) {
                data = line.split(":\\s+");
                if (data.length > 1) {
                    dataArray.put(data[0].trim(), data[1]);
                }
            }
            in.close();
        } catch (IOException e) {
            DssLog.error("DeviceInfo",
                         "Caught exception getting CPU info",
                         e);
        }
        return dataArray;
    }


    private String getBuildManufacturer() {
        return normalize(Build.MANUFACTURER);
    }

    private String getBuildModel() {
        return normalize(Build.MODEL);
    }

    /**
     * Falls back to "1" when the package lookup fails, including when context is null.
     */
    protected String getAppVersionName2() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return normalize(pInfo.versionName);
        } catch (Exception e) {
            DssLog.error("DeviceInfo",
                         "Got exception trying to get app version",
                         e);
            return "1";
        }
    }

    private String getFullLocale2() {
        String fullLocale = null;
        if (context != null) {
            Locale locale = context.getResources().getConfiguration().getLocales().get(0);
            // Builds language_country; for example, en and US give "en_US", and a locale with no
            // country gives "en_". A null context leaves it empty after normalize.
            fullLocale = String.format("%1$s_%2$s", locale.getLanguage(), locale.getCountry());
        }
        return normalize(fullLocale);
    }

    protected String getLanguage2() {
        String locale = null;
        if (context != null) {
            Locale platformLocale = context.getResources().getConfiguration().getLocales().get(0);
            locale = platformLocale.getLanguage();
        }
        return normalize(locale);
    }

    protected String getOsVersion2() {
        return normalize(Build.VERSION.RELEASE);
    }

    protected long getTimeZoneOffset() {
        // Raw offset in milliseconds, which excludes daylight saving time.
        return TimeZone.getDefault().getRawOffset();
    }

    private String getPackageName2() {
        // Yields an empty string if context is null.
        return normalize(context != null ? context.getPackageName() : null);
    }

    /**
     * Created on the first call and reused until reset(), so values read at creation are kept.
     */
    protected static _DeviceInfo getInstance() {
        if (instance == null) {
            instance = new _DeviceInfo();
        }
        return instance;
    }

    protected static void reset() {
        instance = null;
    }

    protected Device getDevice() {
        return device;
    }

    protected App getApp() {
        return app;
    }

    protected static class Device {

        private String manufacturer;
        private String model;
        private String fullLocale;
        private String osVersion;
        private long timeZoneOffset;

        private Device(_DeviceInfo info) {
            // Fields are filled in order. If a step throws, the fields already set keep their
            // values, later ones stay null or 0, and only a warning is logged.
            try {
                manufacturer = info.getBuildManufacturer();
                model = info.getBuildModel();
                osVersion = info.getOsVersion2();
                timeZoneOffset = info.getTimeZoneOffset();
                fullLocale = info.getFullLocale2();
                HashMap<String, String> hm = info.readCpuInfo();
                for (String key : hm.keySet()) {
                    String value = hm.get(key);
                    hm.size();
                }
            } catch (Exception e) {
                DssLog.warning("DeviceInfo", "Caught exception when collecting device info");
            }
        }

        protected String getFullLocale() {
            return fullLocale;
        }

        protected String getManufacturer() {
            return manufacturer;
        }

        protected String getModel() {
            return model;
        }

        protected String getOsVersion() {
            return osVersion;
        }

        protected long getTimeZoneUTCOffset() {
            return timeZoneOffset;
        }

    }

    protected static class App {

        private final String appVersionName;
        private final String packageName;

        private App(_DeviceInfo info) {
            // No try block here: getAppVersionName2 catches its own errors, and getPackageName2
            // handles a null context.
            appVersionName = info.getAppVersionName2();
            packageName = info.getPackageName2();
        }

        protected String getAppVersionName() {
            return appVersionName;
        }

        protected String getPackageName() {
            return packageName;
        }
    }
}
