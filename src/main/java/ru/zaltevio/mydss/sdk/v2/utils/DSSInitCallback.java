/*
 * Receives the MyDss instance on success. onAppearanceReady has an empty default, so implementing
 * it is optional.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.Appearance;
import ru.zaltevio.mydss.sdk.v2.MyDss;

public interface DSSInitCallback extends DSSErrorHandler {

    void success(MyDss sdk);

    default void onAppearanceReady(Appearance appearance) { }

}
