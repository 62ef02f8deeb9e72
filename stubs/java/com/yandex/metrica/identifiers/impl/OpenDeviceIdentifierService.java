package com.yandex.metrica.identifiers.impl;

import android.os.IInterface;

/**
 * Stand-in for the AIDL interface of a device's open identifier service
 * ("com.uodis.opendevice.aidl.OpenDeviceIdentifierService"), which can't be had here: only the type
 * that BinderToOpenDeviceService hands out.
 */
public interface OpenDeviceIdentifierService extends IInterface {
}
