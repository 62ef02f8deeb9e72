/*
 * Base RecyclerView view holder that keeps the item view as rootView and lets subclasses confirm
 * their mapped views were found.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

abstract class SdkViewHolder extends RecyclerView.ViewHolder {
    protected View rootView;
    protected boolean initialized = false;

    protected SdkViewHolder(@NonNull View itemView) {
        super(itemView);
        rootView = itemView;
    }

    /**
     * Logs an error and returns false at the first null view; with no arguments it returns true.
     */
    protected boolean isMappingAllSdkViews(View... views) {
        for (View view : views) {
            if (view == null) {
                DssLog.error("__ui_viewholders_DSSViewHolder", "Error custom mapping view: view not found");
                return false;
            }
        }

        return true;
    }
}
