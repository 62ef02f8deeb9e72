/*
 * Binds profile entries to name-value rows for the profile fragment. Besides the shown name and
 * value, each ProfileItem carries a sort key. Its natural order compares sort keys only, so
 * sorting a list of items orders the rows by key rather than by name. The holder maps the two
 * labels once, and binding skips rows where mapping failed. SDK label themes apply only for the
 * default layout with an appearance set.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Адаптер элементов информации профиля
 */
public final class  __ui_adapters_DSSProfileInfoAdapter extends DSSBaseAdapter {

    protected __ui_adapters_DSSProfileInfoAdapter(List<ProfileItem> items, __ui_fragments_DSSProfileFragment fragment) {
        super(items, fragment);
    }

    @Override
    public DSSProfileInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                layoutMapper.getListItems().getProfileInfoItemLayoutId(), parent, false
        );
        return new DSSProfileInfoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Because the argument is cast to DSSProfileInfoViewHolder, Java picks the more specific
        // overload below, so this is not a recursive call. The cast fails for any other holder
        // type.
        onBindViewHolder((DSSProfileInfoViewHolder) holder, position);
    }

    public void onBindViewHolder(DSSProfileInfoViewHolder holder, int position) {
        if (!holder.initialized) {
            DssLog.error("DSSProfileInfoAdapter", "Error custom mapping view: view not found");
            return;
        }
        ProfileItem item = (ProfileItem) items.get(position);
        // Visibility is set on each bind, so custom layouts that start these labels hidden still
        // show them.
        holder.itemName.setVisibility(View.VISIBLE);
        holder.itemValue.setVisibility(View.VISIBLE);
        holder.itemName.setText(item.itemName);
        holder.itemValue.setText(item.itemValue);

        Appearance appearance = _MyDssCore.getAppearance();
        if (
                appearance != null &&
                !layoutMapper.isChanged()
        ) {
            appearance.applyTheme(holder.itemName, appearance.labels.captionTitle);
            appearance.applyTheme(holder.itemValue, appearance.labels.captionValue);
        }
    }

    protected final static class DSSProfileInfoViewHolder extends SdkViewHolder {

        public AppCompatTextView itemName;
        public AppCompatTextView itemValue;

        public DSSProfileInfoViewHolder(View itemView) {
            super(itemView);
            try {
                itemName = itemView.findViewById(R.id.dsssdk_profile_item_name);
                itemValue = itemView.findViewById(R.id.dsssdk_profile_item_value);
            } catch (ClassCastException e) {
                DssLog.error("DSSProfileInfoAdapter", "Error custom mapping view", e);
                initialized = false;
            }
            initialized = isMappingAllSdkViews(itemName, itemValue);
        }
    }

    protected final static class ProfileItem implements Comparable<ProfileItem> {

        String sortKey;
        String itemName;
        String itemValue;

        protected ProfileItem(String sortKey, String itemName, String itemValue) {
            this.sortKey = sortKey;
            this.itemName = itemName;
            this.itemValue = itemValue;
        }

        /**
         * String.compareTo orders case-sensitively by UTF-16 code units, and a null sortKey on
         * either side throws NullPointerException. Two items with equal keys compare as 0 even
         * when their names differ.
         */
        @Override
        public int compareTo(ProfileItem o) {
            return this.sortKey.compareTo(o.sortKey);
        }
    }
}
