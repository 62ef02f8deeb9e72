/*
 * Lets the loader dialog report cancel or dismiss back to its DssActivity; either one interrupts
 * that activity's view model, read at call time.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.DialogInterface;

class LoaderDialogListener implements DialogInterface
{
    final DssActivity activity;

    LoaderDialogListener(DssActivity activity) {
        this.activity = activity;
    }

    @Override
    public void cancel() {
        DssLog.debug("DSSActivity", "Cancelling loader dialog");
        activity.viewModel.interrupt();
    }

    @Override
    public void dismiss() {
        DssLog.debug("DSSActivity", "Dismissing loader dialog");
        activity.viewModel.interrupt();
    }
}
