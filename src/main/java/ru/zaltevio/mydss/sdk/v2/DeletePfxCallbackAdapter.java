/*
 * Bridges a generic network callback to a DSSDeletePfxCallback through CallbackInvoker. A network
 * error is handed on unchanged, and success completes the user callback with no result data.
 */
package ru.zaltevio.mydss.sdk.v2;

import ru.zaltevio.mydss.sdk.v2.utils.DSSDeletePfxCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;

class DeletePfxCallbackAdapter implements DSSNetworkCallback
        {
final DSSNetworkManager outer;
final DSSDeletePfxCallback callback;

        DeletePfxCallbackAdapter(
        DSSNetworkManager outer,
        DSSDeletePfxCallback callback)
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
        // Nothing from the server response reaches the user callback; deletion reports completion
        // only.
        CallbackInvoker.finishWithSuccess(callback);
        }
        }
