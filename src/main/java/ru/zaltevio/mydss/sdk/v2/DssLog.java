/*
 * Routes SDK log output through a replaceable AlternativeLogger, which by default is backed by
 * android.util.Log, and filters it by a bit-mask level. Every message is written under one shared
 * tag with the caller's tag in brackets, for example "[JSONUtils] Parameter x is absent". Each
 * severity needs a cumulative set of low bits, so raising the level enables error, warning, info,
 * debug and verbose in that order. Level 0, the initial value, disables all output.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.util.Log;

import ru.zaltevio.mydss.sdk.v2.utils.AlternativeLogger;

abstract class DssLog {

    /**
     * The chained assignment gives both fields the same default. The later declaration of logger
     * has no initializer, so the field keeps this value instead of being reset to null.
     */
    protected static AlternativeLogger androidLogger = logger = new AlternativeLogger() {
        public int d(String tag, String msg) {
            return Log.d(tag, msg);
        }

        public int e(String tag, String msg) {
            return Log.e(tag, msg);
        }

        public int i(String tag, String msg) {
            return Log.i(tag, msg);
        }

        public int v(String tag, String msg) {
            return Log.v(tag, msg);
        }

        public int w(String tag, String msg) {
            return Log.w(tag, msg);
        }

        public int d(String tag, String msg, Throwable tr) {
            return Log.d(tag, msg, tr);
        }

        public int e(String tag, String msg, Throwable tr) {
            return Log.e(tag, msg, tr);
        }

        public int i(String tag, String msg, Throwable tr) {
            return Log.i(tag, msg, tr);
        }

        public int v(String tag, String msg, Throwable tr) {
            return Log.v(tag, msg, tr);
        }

        public int w(String tag, String msg, Throwable tr) {
            return Log.w(tag, msg, tr);
        }
    };

    protected static AlternativeLogger logger;

    /**
     * Starts at 0, so nothing is logged until setLevel is called.
     */
    private static int level;

    protected static void error(String tag, String message) {
        // Needs bit 0 only, so any odd level enables errors.
        if ((level & 1) == 1) {
            logger.e("MYDSS-SDK2", "[" + tag + "] " + message);
        }
    }

    protected static void warning(String tag, String message) {
        // Needs bits 0 and 1. Level 3 enables warnings, but level 2 alone enables nothing because
        // bit 0 is missing.
        if ((level & 3) == 3) {
            logger.w("MYDSS-SDK2", "[" + tag + "] " + message);
        }
    }

    protected static void info(String tag, String message) {
        // Needs the low three bits; level 7 enables error, warning and info.
        if ((level & 7) == 7) {
            logger.i("MYDSS-SDK2", "[" + tag + "] " + message);
        }
    }

    protected static void debug(String tag, String message) {
        // Needs the low four bits (15); invoked uses the same mask.
        if ((level & 15) == 15) {
            logger.d("MYDSS-SDK2", "[" + tag + "] " + message);
        }
    }

    protected static void invoked(String tag, String methodName) {
        if ((level & 15) == 15) {
            logger.d("MYDSS-SDK2", "[" + tag + "] -- Invoked: " + methodName);
        }
    }

    protected static void verbose(String tag, String message) {
        // Needs all five low bits; level 31 enables every method here.
        if ((level & 31) == 31) {
            logger.v("MYDSS-SDK2", "[" + tag + "] " + message);
        }
    }

    protected static void error(String tag, String message, Throwable t) {
        if ((level & 1) == 1) {
            logger.e("MYDSS-SDK2", "[" + tag + "] " + message, t);
        }
    }

    protected static void warning(String tag, String message, Throwable t) {
        if ((level & 3) == 3) {
            logger.w("MYDSS-SDK2", "[" + tag + "] " + message, t);
        }
    }

    protected static void debug(String tag, String message, Throwable t) {
        if ((level & 15) == 15) {
            logger.d("MYDSS-SDK2", "[" + tag + "] " + message, t);
        }
    }

    protected static int getLevel() {
        return level;
    }

    /**
     * Bits above the low five are stored but play no part in the checks here.
     */
    protected static void setLevel(int level) {
        DssLog.level = level;
    }

}
