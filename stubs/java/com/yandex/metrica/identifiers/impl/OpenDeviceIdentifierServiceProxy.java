package com.yandex.metrica.identifiers.impl;

import android.os.IBinder;

/**
 * Stand-in for the AIDL proxy of the open identifier service (see OpenDeviceIdentifierService):
 * wraps a binder from another process.
 */
public final class OpenDeviceIdentifierServiceProxy implements OpenDeviceIdentifierService {
  private final IBinder remote;

  public OpenDeviceIdentifierServiceProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }
}
