/*
 * Window focus hook with an empty default, so overriding it is optional.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

public interface DSSFragmentOnFocusListenable {

    default void onWindowFocusChanged(boolean isOnFocus) { }

}
