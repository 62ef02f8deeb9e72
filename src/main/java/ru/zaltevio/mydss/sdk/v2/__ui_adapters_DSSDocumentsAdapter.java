/*
 * Binds operation documents to list rows inside the operation fragment. Each row shows the
 * document's HTML snippet in a web view, then picks its controls from the document's two view
 * flags: exactly one flag gives a more-details button, both flags give a menu icon, and neither
 * gives no control. A selection checkbox appears only while the fragment's view model is showing
 * an operation with selection enabled. Clicks are routed back to the fragment or its view model.
 * SDK theming is skipped when the mapper reports a changed layout, except for the web view
 * background.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Expects every item to be a DSSOperation.DSSDocument; an item of any other type fails with
 * ClassCastException during binding.
 */
final class  __ui_adapters_DSSDocumentsAdapter extends DSSBaseAdapter {

    protected __ui_adapters_DSSDocumentsAdapter(List<?> items, __ui_fragments_DSSOperationFragment fragment) {
        super(items, fragment);
    }

    @Override
    public DSSDocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout comes from the layout mapper, so a host-supplied layout can replace the
        // default. attachToRoot is false because RecyclerView attaches the row itself.
        View item = LayoutInflater
                .from(parent.getContext())
                .inflate(layoutMapper.getListItems().getDocumentItemLayoutId(), parent, false);
        return new DSSDocumentViewHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDocument((DSSDocumentViewHolder) holder, position);
    }

    public void bindDocument(final DSSDocumentViewHolder holder, int position) {
        // Rows whose views could not all be mapped are logged and left unbound, since their view
        // fields may be null.
        if (!holder.initialized) {
            DssLog.error("DSSDocumentsAdapter", "Error custom mapping view: view not found");
            return;
        }

        Appearance appearance = _MyDssCore.getAppearance();

        DSSOperation.DSSDocument document = (DSSOperation.DSSDocument) items.get(position);

        // A null snippet hides the web view.
        if (document.snippet != null) {
            holder.documentWebView.setClickable(false);
            holder.documentWebView.setVisibility(View.VISIBLE);
            // The snippet is loaded as UTF-8 HTML with no base URL and no history URL.
            holder.documentWebView.loadDataWithBaseURL(
                    null,
                    document.snippet,
                    "text/html; charset=UTF-8",
                    "utf-8",
                    null
            );
        } else holder.documentWebView.setVisibility(View.GONE);

        // This condition is an exclusive-or of the two flags: printable-only or raw-only. The
        // click passes rawViewAvailable, so a raw-only document opens with true and a
        // printable-only one with false.
        if ((document.printableViewAvailable && !document.rawViewAvailable) ||
                (!document.printableViewAvailable && document.rawViewAvailable)) {
            holder.moreDetailsButton.setVisibility(View.VISIBLE);
            holder.moreDetailsButton.setOnClickListener(view -> {
                ((__ui_viewmodels_DSSOperationViewModel) ((__ui_fragments_DSSOperationFragment) fragment).getViewModel())
                        .openDocument(document, document.rawViewAvailable);
            });
            if (
                    appearance != null &&
                    !layoutMapper.isChanged()
            ) appearance.applyTheme(holder.moreDetailsButton, appearance.buttons.moreDetailsButton);
        } else holder.moreDetailsButton.setVisibility(View.GONE);

        // With both views available, the choice is left to the fragment's document menu, anchored
        // on the tapped icon. The R.anim.nothing animation is started on the icon just before the
        // menu opens.
        if (document.printableViewAvailable && document.rawViewAvailable) {
            holder.menuIcon.setVisibility(View.VISIBLE);
            holder.menuIcon.setOnClickListener(view -> {
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.nothing));
                ((__ui_fragments_DSSOperationFragment) fragment).showDocumentMenu(document, view);
            });
            if (
                    appearance != null &&
                    !layoutMapper.isChanged()
            ) appearance.applyTheme(holder.menuIcon, appearance.icons.menuIcon);
        } else holder.menuIcon.setVisibility(View.GONE);

        // The checkbox is always bound as checked and tagged with the document id, so a recycled
        // row does not keep a previous row's state. Its click reports the new checked value to the
        // fragment; the else branch hides only checkLayout.
        if (((__ui_viewmodels_DSSOperationViewModel) ((__ui_fragments_DSSOperationFragment) fragment).getViewModel()).isShowingOperation() &&
            ((__ui_viewmodels_DSSOperationViewModel) ((__ui_fragments_DSSOperationFragment) fragment).getViewModel()).isSelectionEnabled()
        ) {
            holder.checkLayout.setVisibility(View.VISIBLE);
            holder.selectionCheckBox.setVisibility(View.VISIBLE);
            holder.selectionCheckBox.setChecked(true);
            holder.selectionCheckBox.setTag(document.id);
            holder.selectionCheckBox.setOnClickListener(view -> {
                ((__ui_fragments_DSSOperationFragment) fragment).processDocumentSelection(
                        document,
                        holder.selectionCheckBox.isChecked()
                );
            });
            if (
                    appearance != null &&
                    !layoutMapper.isChanged()
            ) appearance.applyTheme(holder.selectionCheckBox, appearance.buttons.selectionCheckBox);
        } else holder.checkLayout.setVisibility(View.GONE);

        // The row background is themed only for the default layout, but the web view background is
        // themed whenever an appearance exists, even with a custom layout.
        if (appearance != null) {
            if (!layoutMapper.isChanged()) appearance.applyTheme(holder.rootView, appearance.views.documentBackground);
            appearance.applyTheme(holder.documentWebView, appearance.views.documentBackground);
        }
    }

    /**
     * Looks up its five views once at creation. initialized ends as the result of
     * isMappingAllSdkViews over all five, and bindDocument checks it before touching any field.
     */
    protected final static class DSSDocumentViewHolder extends SdkViewHolder {

        private WebView documentWebView;
        private AppCompatTextView moreDetailsButton;
        private AppCompatImageView menuIcon;
        private CheckBox selectionCheckBox;
        private View checkLayout;

        public DSSDocumentViewHolder(View itemView) {
            super(itemView);
            try {
                documentWebView = itemView.findViewById(R.id.dsssdk_webview_document);
                moreDetailsButton = itemView.findViewById(R.id.dsssdk_document_button_more_details);
                menuIcon = itemView.findViewById(R.id.dsssdk_icon_menu);
                selectionCheckBox = itemView.findViewById(R.id.dsssdk_checkbox_document);
                checkLayout = itemView.findViewById(R.id.dsssdk_layout_check_document);
            } catch (ClassCastException e) {
                DssLog.error("DSSDocumentsAdapter", "Error custom mapping view", e);
                initialized = false;
            }
            initialized = isMappingAllSdkViews(documentWebView,
                    moreDetailsButton, menuIcon, selectionCheckBox, checkLayout
            );
        }
    }
}
