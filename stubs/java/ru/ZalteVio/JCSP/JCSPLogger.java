package ru.ZalteVio.JCSP;

import android.util.Log;

/** Stand-in for the GOST crypto provider's logger (ru.ZalteVio.JCSP.JCSPLogger): writes to the Android log. */
public final class JCSPLogger {

    private static final String TAG = "JCSP";

    private JCSPLogger() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void fatal(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
