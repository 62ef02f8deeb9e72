/*
 * On success receives a DSSUser together with a KeyInfo; failures arrive as a DSSError.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

import ru.zaltevio.mydss.sdk.v2.DSSUser;
import ru.zaltevio.mydss.sdk.v2.KeyInfo;

public interface DSSKeyInfoCallback extends DSSErrorHandler {

    void success(DSSUser user, KeyInfo keyInfo);

}
