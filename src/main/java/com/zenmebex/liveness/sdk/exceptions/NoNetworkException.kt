/*
 * Extends Exception rather than RuntimeException, with a fixed no-internet message.
 */
package com.zenmebex.liveness.sdk.exceptions

class NoNetworkException  : Exception("No internet connection")
