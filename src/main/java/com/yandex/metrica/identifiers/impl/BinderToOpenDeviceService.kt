package com.yandex.metrica.identifiers.impl

import android.os.IBinder

internal object BinderToOpenDeviceService : (IBinder) -> OpenDeviceIdentifierService {

    // Uses the local service if the binder lives in this process, otherwise wraps it in a proxy
    override fun invoke(binder: IBinder): OpenDeviceIdentifierService {
        // queryLocalInterface returns null for a binder from another process, so the cast fails
        // and a proxy over the raw binder is used.
        val serviceIntf =
            binder.queryLocalInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService")
        return serviceIntf as? OpenDeviceIdentifierService ?: OpenDeviceIdentifierServiceProxy(binder)
    }
}
