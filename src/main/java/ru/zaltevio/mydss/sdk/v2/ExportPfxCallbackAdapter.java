/*
 * Bridges a network callback to a DSSExportPfxCallback through CallbackInvoker. Network errors are
 * forwarded as they are and success is signalled without data, so no PFX bytes pass through this
 * adapter.
 */
package ru.zaltevio.mydss.sdk.v2;

import ru.zaltevio.mydss.sdk.v2.utils.DSSExportPfxCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;

class ExportPfxCallbackAdapter implements DSSNetworkCallback
        {
        final DSSNetworkManager outer;
        final DSSExportPfxCallback callback;

        ExportPfxCallbackAdapter(
        DSSNetworkManager outer,
        DSSExportPfxCallback callback)
        {
        this.outer = outer;
        this.callback = callback;
        }

@Override
public void error(DSSNetworkError error)
        {
        CallbackInvoker.finishWithError(callback, error);
        }

@Override
public void success()
        {
        CallbackInvoker.finishWithSuccess(callback);
        }
        }
