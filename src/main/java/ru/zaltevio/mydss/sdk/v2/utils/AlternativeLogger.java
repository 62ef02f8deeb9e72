package ru.zaltevio.mydss.sdk.v2.utils;

/**
 * Receives the SDK's log messages in place of android.util.Log (see MyDss.setAlternativeLogger);
 * each method returns what Log's method of the same name returns.
 */
public interface AlternativeLogger {
    int d(String tag, String msg);

    int e(String tag, String msg);

    int i(String tag, String msg);

    int v(String tag, String msg);

    int w(String tag, String msg);

    /**
     * These overloads also receive the Throwable that the SDK's log call was made with, next to
     * the message.
     */
    int d(String tag, String msg, Throwable tr);

    int e(String tag, String msg, Throwable tr);

    int i(String tag, String msg, Throwable tr);

    int v(String tag, String msg, Throwable tr);

    int w(String tag, String msg, Throwable tr);
}
