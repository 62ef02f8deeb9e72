/*
 * Binds DSSOperation.Caption items to title-value rows in the operation fragment's list. The row
 * layout comes from the layout mapper. The holder maps the two labels once and records whether
 * both were found, and binding skips rows where they were not. Each bound row shows the caption's
 * title and value. The SDK label themes apply only when an appearance exists and the mapper
 * reports no custom layout.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

final class  __ui_adapters_DSSOperationInfoAdapter extends DSSBaseAdapter {

    protected __ui_adapters_DSSOperationInfoAdapter(List<?> items, __ui_fragments_DSSOperationFragment fragment) {
        super(items, fragment);
    }

    @Override
    public DSSOperationInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater
                .from(parent.getContext())
                .inflate(layoutMapper.getListItems().getOperationInfoItemLayoutId(), parent, false);
        return new DSSOperationInfoViewHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindInfo((DSSOperationInfoViewHolder) holder, position);
    }

    public void bindInfo(final DSSOperationInfoViewHolder holder, final int position) {
        // Logs and returns for an unmapped row, since its labels may be null.
        if (!holder.initialized) {
            DssLog.error("DSSOperationInfoAdapter", "Error custom mapping view: view not found");
            return;
        }
        DSSOperation.Caption caption = (DSSOperation.Caption) items.get(position);
        // Visibility is forced on every bind, so both labels show even if a custom layout starts
        // them hidden.
        holder.infoTitle.setVisibility(View.VISIBLE);
        holder.infoValue.setVisibility(View.VISIBLE);
        holder.infoTitle.setText(caption.getTitle());
        holder.infoValue.setText(caption.getValue());
        Appearance appearance = _MyDssCore.getAppearance();
        if (
                appearance != null &&
                !layoutMapper.isChanged()
        ) {
            appearance.applyTheme(holder.infoTitle, appearance.labels.captionTitle);
            appearance.applyTheme(holder.infoValue, appearance.labels.captionValue);
        }
    }

    /**
     * initialized ends as the result of isMappingAllSdkViews for both labels; bindInfo reads it
     * before using either field.
     */
    protected final static class DSSOperationInfoViewHolder extends SdkViewHolder {

        public AppCompatTextView infoTitle;
        public AppCompatTextView infoValue;

        protected DSSOperationInfoViewHolder(View view) {
            super(view);
            try {
                infoTitle = view.findViewById(R.id.dsssdk_label_operation_info_title);
                infoValue = view.findViewById(R.id.dsssdk_label_operation_info_value);
            } catch (ClassCastException e) {
                DssLog.error("DSSOperationInfoAdapter", "Error custom mapping view", e);
                initialized = false;
            }
            initialized = isMappingAllSdkViews(infoTitle, infoValue);
        }
    }
}
