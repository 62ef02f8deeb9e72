package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base of the SDK's list adapters: the items shown, the fragment that shows them and the layouts
 * that the items inflate.
 */
abstract class DSSBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final List<?> items;
    protected final Fragment fragment;
    protected final Context context;
    /**
     * Read once, when the adapter is built.
     */
    protected final LayoutMapper layoutMapper = MyDss.getLayoutsMapper();

    protected DSSBaseAdapter(List<?> items, Fragment fragment) {
        this.items = items;
        this.fragment = fragment;
        // Taken once here; it is null if the fragment was not attached at construction.
        this.context = fragment.getContext();
    }

    @Override
    public int getItemCount() {
        // The list is held, not copied, so changes to it need the adapter's notify calls.
        return items.size();
    }
}
