/*
 * Routes log calls to Android's Log under one shared tag, placing the caller's own tag in brackets
 * at the front of each message. Each level (debug, error, info, verbose, warn) has a plain form
 * and a form that also passes a Throwable for its stack trace.
 */
package tech.brisavik.kyc;

import android.util.Log;

class Logger {

    /**
     * Shared tag for all output. For example, e("Utilities", "x") logs "[Utilities] x" under this
     * tag.
     */
    private static final String TAG = "PCKYC";

    protected static void d(String tag, String message) {
        Log.d(TAG, "[" + tag + "] " + message);
    }

    protected static void d(String tag, String message, Throwable throwable) {
        Log.d(TAG, "[" + tag + "] " + message, throwable);
    }

    protected static void e(String tag, String message) {
        Log.e(TAG, "[" + tag + "] " + message);
    }

    protected static void e(String tag, String message, Throwable throwable) {
        Log.e(TAG, "[" + tag + "] " + message, throwable);
    }

    protected static void i(String tag, String message) {
        Log.i(TAG, "[" + tag + "] " + message);
    }

    protected static void i(String tag, String message, Throwable throwable) {
        Log.i(TAG, "[" + tag + "] " + message, throwable);
    }

    protected static void v(String tag, String message) {
        Log.v(TAG, "[" + tag + "] " + message);
    }

    protected static void v(String tag, String message, Throwable throwable) {
        Log.v(TAG, "[" + tag + "] " + message, throwable);
    }

    protected static void w(String tag, String message) {
        Log.w(TAG, "[" + tag + "] " + message);
    }

    protected static void w(String tag, String message, Throwable throwable) {
        Log.w(TAG, "[" + tag + "] " + message, throwable);
    }
}
