/*
 * Shows an operation's caption pairs, each a title and a value, as a list in a bottom sheet. The
 * caption list is passed to the constructor and read directly by the inner adapter, so both work
 * on the same list object. onCreateView asks to dismiss when the list is empty but still inflates
 * the layout whose id comes from the layout mapper. onViewCreated finds the list and the optional
 * title, attaches the adapter, and applies the SDK theme only while the layout mapper reports no
 * change.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import ru.zaltevio.mydss.sdk.v2.__ui_adapters_DSSOperationInfoAdapter.DSSOperationInfoViewHolder;

/**
 * Displays advanced information about operation - provided data pairs
 */
public final class __ui_fragments_DSSOperationInfoFragment extends BottomSheetDialogFragment {
    /**
     * Raw-typed list holding the same reference the caller passed, with no copy; elements are cast
     * to DSSOperation.Caption when bound.
     */
    private final List captions;
    /**
     * Supplies the layout ids for the sheet and for each row; its isChanged() flag also decides
     * whether the SDK theme is applied.
     */
    private LayoutMapper layoutMapper = MyDss.getLayoutsMapper();

    /**
     * Leaves the list empty, so onCreateView will request dismissal straight away.
     */
    public __ui_fragments_DSSOperationInfoFragment() {
        captions = new ArrayList<>();
    }

    public __ui_fragments_DSSOperationInfoFragment(@NonNull List<DSSOperation.Caption> captions) {
        this.captions = captions;
    }

    /**
     * Dismisses the dialog, logging any failure
     */
    private void dismissSafely() {
        // Any exception from dismiss() is only logged, so callers can keep running or return
        // normally.
        try {
            dismiss();
        } catch (Exception e) {
            DssLog.error("DSSOperationInfoFragment", "Failed to dismiss dialog", e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Dismissal is only requested here; the layout below is still inflated and returned.
        if (captions.isEmpty()) {
            DssLog.info("DSSOperationInfoFragment", "No caption items available, quitting");
            dismissSafely();
        }
        return inflater.inflate(layoutMapper.getFragments().getOperationInfoFragmentLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = null;
        TextView sliderTitle = null;

        // A custom layout that maps one of these ids to another view type throws
        // ClassCastException on the typed assignment, and the sheet then closes.
        try {
            recyclerView = view.findViewById(R.id.dsssdk_recycler_view_operation_info);
            sliderTitle = view.findViewById(R.id.dsssdk_sliderTitle);
        } catch (ClassCastException e) {
            DssLog.error("DSSOperationInfoFragment", "Error custom mapping view", e);
            dismissSafely();
            return;
        }

        // The list is required, while the title is optional and is skipped below when absent.
        if (recyclerView == null) {
            dismissSafely();
            return;
        }

        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new DSSBottomSheetOperationInfoAdapter());

        if (sliderTitle != null) {
            sliderTitle.setText(R.string.dsssdk_title_about_operation);
            sliderTitle.setVisibility(View.VISIBLE);
        }

        Appearance appearance = _MyDssCore.getAppearance();
        // Theming happens only when an appearance is set and the mapper reports no change, so a
        // changed mapping gets no SDK styling here or in the rows.
        if (appearance != null && !layoutMapper.isChanged()) {
            if (sliderTitle != null)
                appearance.applyTheme(sliderTitle, appearance.labels.sliderTitle);
            appearance.applyTheme(view, appearance.views.bottomSheet);
        }
    }

    protected class DSSBottomSheetOperationInfoAdapter extends RecyclerView.Adapter<DSSOperationInfoViewHolder> {

        @Override
        public int getItemCount() {
            // The row count follows the shared caption list directly.
            return captions.size();
        }

        @NonNull
        @Override
        public DSSOperationInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DSSOperationInfoViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(layoutMapper.getListItems().getOperationInfoItemLayoutId(), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull DSSOperationInfoViewHolder holder, int position) {
            // A holder that did not find its views is logged and left unbound for this position.
            if (!holder.initialized) {
                DssLog.error("DSSOperationInfoFragment", "Error custom mapping view: view not found");
                return;
            }

            DSSOperation.Caption item = (DSSOperation.Caption) captions.get(position);

            holder.infoTitle.setText(item.getTitle());
            holder.infoValue.setText(item.getValue());

            Appearance appearance = _MyDssCore.getAppearance();
            if (appearance != null && !layoutMapper.isChanged()) {
                appearance.applyTheme(holder.infoTitle, appearance.labels.infoTitle);
                appearance.applyTheme(holder.infoValue, appearance.labels.infoValue);
            }
        }
    }
}
