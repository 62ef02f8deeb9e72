/*
 * On success receives one KeyInfo; failures arrive as a DSSError.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.KeyInfo;

public interface DSSKeyInfoRestorationCallback extends DSSErrorHandler {

    void success(KeyInfo keyInfo);

}
