/*
 * Defines a logging interface whose default methods hand each call to android.util.Log at the
 * matching level, using the category as the tag. Each method returns Log's int result. An
 * implementer can override only the levels it wants to send elsewhere and inherit the rest.
 */
package tech.brisavik.sdk.core;

import android.util.Log;

public interface AlternativeLogger {
  default int d(final String category, final String message) {
    return Log.d(category, message);
  }

  default int e(final String category, final String message) {
    return Log.e(category, message);
  }

  default int i(final String category, final String message) {
    return Log.i(category, message);
  }

  default int v(final String category, final String message) {
    return Log.v(category, message);
  }

  default int w(final String category, final String message) {
    return Log.w(category, message);
  }

  /**
   * These overloads pass the Throwable on, so Log adds its stack trace after the message.
   */
  default int d(final String category, final String message, final Throwable tr) {
    return Log.d(category, message, tr);
  }

  default int e(final String category, final String message, final Throwable tr) {
    return Log.e(category, message, tr);
  }

  default int i(final String category, final String message, final Throwable tr) {
    return Log.i(category, message, tr);
  }

  default int v(final String category, final String message, final Throwable tr) {
    return Log.v(category, message, tr);
  }

  default int w(final String category, final String message, final Throwable tr) {
    return Log.w(category, message, tr);
  }
}
