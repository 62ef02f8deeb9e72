/*
 * Provides a static bridge initialization hook whose body is empty and ignores the context.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;

/**
 * @hide
 */
public class RtPcscBridgeWrapper {

    public static void initRtpcscbridge(final Context context) { }
}
