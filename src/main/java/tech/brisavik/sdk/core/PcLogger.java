/*
 * Routes SDK logging to Android's Log under one fixed tag, gated by three static flags that
 * setFlags derives from a bit mask. Each wrapper checks its flag before forwarding to
 * platformLogger and returns 0 when the message is suppressed; the PBKDF2 code also tests
 * dumpEnabled itself before building its dump messages.
 */
package tech.brisavik.sdk.core;

import android.util.Log;

final class PcLogger {

    static boolean enabled = false;
    static boolean dumpEnabled = false;
    static boolean verboseEnabled = false;

    static AlternativeLogger sink;

    /**
     * The chained assignment makes sink and platformLogger start as the same instance; the
     * wrappers below always call platformLogger.
     */
    static AlternativeLogger platformLogger = sink = new AlternativeLogger() {

        @Override
        public int d(String tag, String msg) {
            // Every message goes out under the tag "PCSDK", with the caller's tag kept as a
            // bracketed prefix, e.g. "[X] msg".
            return Log.d("PCSDK", "[" + tag + "] " + msg);
        }

        @Override
        public int e(String tag, String msg) {
            return Log.e("PCSDK", "[" + tag + "] " + msg);
        }

        @Override
        public int i(String tag, String msg) {
            return Log.i("PCSDK", "[" + tag + "] " + msg);
        }

        @Override
        public int v(String tag, String msg) {
            return Log.v("PCSDK", "[" + tag + "] " + msg);
        }

        @Override
        public int w(String tag, String msg) {
            return Log.w("PCSDK", "[" + tag + "] " + msg);
        }

        @Override
        public int d(String tag, String msg, Throwable tr) {
            return Log.d("PCSDK", "[" + tag + "] " + msg, tr);
        }

        @Override
        public int e(String tag, String msg, Throwable tr) {
            return Log.e("PCSDK", "[" + tag + "] " + msg, tr);
        }

        @Override
        public int i(String tag, String msg, Throwable tr) {
            return Log.i("PCSDK", "[" + tag + "] " + msg, tr);
        }

        @Override
        public int v(String tag, String msg, Throwable tr) {
            return Log.v("PCSDK", "[" + tag + "] " + msg, tr);
        }

        @Override
        public int w(String tag, String msg, Throwable tr) {
            return Log.w("PCSDK", "[" + tag + "] " + msg, tr);
        }

    };

    // Bit mask: 5 enables general logging, 2 packet dumps, 4 verbose output
    static void setFlags(int logLevels)
    {
        // Bits 1 and 4 both set enabled, so 4 alone turns on general and verbose output; e.g. 6
        // gives enabled, dump and verbose, while 2 gives dump only.
        enabled = (logLevels & 5) != 0;
        dumpEnabled = (logLevels & 2) != 0;
        verboseEnabled = (logLevels & 4) != 0;
    }

    static int warn(String tag, String msg, Throwable tr) {
        if (!enabled) return 0;
        return platformLogger.w(tag, msg, tr);
    }

    static int info(String tag, String msg) {
        if (!enabled) return 0;
        return platformLogger.i(tag, msg);
    }

    static int verbose(String tag, String msg) {
        // Gated on verboseEnabled alone, unlike the other wrappers, which test enabled.
        if (!verboseEnabled) return 0;
        return platformLogger.v(tag, msg);
    }

    static int warn(String tag, String msg) {
        if (!enabled) return 0;
        return platformLogger.w(tag, msg);
    }

    static int error(String tag, String msg) {
        if (!enabled) return 0;
        return platformLogger.e(tag, msg);
    }

    static int debug(String tag, String msg) {
        if (!enabled) return 0;
        return platformLogger.d(tag, msg);
    }

    static int error(String tag, String msg, Throwable tr) {
        if (!enabled) return 0;
        return platformLogger.e(tag, msg, tr);
    }

}
