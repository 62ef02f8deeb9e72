package ru.zaltevio.mydss.sdk.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

/**
 * Documents list and operation controls fragment
 */
public final class __ui_fragments_DSSOperationFragment
        extends __ui_fragments_DSSFragment {

    // Layout views

    private Toolbar toolbar;
    /**
     * Shown only in populateContent, when the operation has documents and a non-empty caption
     * list; otherwise it stays hidden.
     */
    private AppCompatImageView questionIcon;
    private TextView selectedDocsCounter;
    private RecyclerView recyclerView;
    private AppCompatTextView confirmButton;
    private AppCompatTextView declineButton;

    @Override
    protected int getEnterAnimation() {
        // Falls back to the base fragment's animation when no custom appearance is configured.
        if (_MyDssCore.getAppearance() != null)
            return _MyDssCore.getAppearance().animations.operationScreen.animationEnter;
        return super.getEnterAnimation();
    }

    @Override
    protected int getExitAnimation() {
        if (_MyDssCore.getAppearance() != null)
            return _MyDssCore.getAppearance().animations.operationScreen.animationExit;
        return super.getExitAnimation();
    }

    @Override
    protected View getRootView(@NonNull LayoutInflater inflater, @Nullable ViewGroup root) {
        return inflater.inflate(layoutMapper.getFragments().getOperationFragmentLayoutId(), root, false);
    }

    @Override
    protected void initializeViews() {
        toolbar.setTitle(R.string.dsssdk_title_view_operation);
        toolbar.setNavigationIcon(R.drawable.dsssdk_icon_back);
        toolbar.setNavigationOnClickListener(v -> getHostActivity().onBackPressed());

        // Computed once here and passed into populateContent, so later changes to the operation's
        // document array are not reflected.
        boolean isDocumentsAvailable = ((__ui_viewmodels_DSSOperationViewModel) viewModel).isShowingOperation()
                && ((__ui_viewmodels_DSSOperationViewModel) viewModel).getOperation().getDocuments().length > 0;

        // Configure selected documents counter label
        if (isDocumentsAvailable && ((__ui_viewmodels_DSSOperationViewModel) viewModel).isSelectionEnabled()) {
            selectedDocsCounter.setVisibility(View.VISIBLE);
            ((__ui_viewmodels_DSSOperationViewModel) viewModel).getSelectedDocumentsCounter()
                    .observe(getViewLifecycleOwner(), docsCount -> {
                        // LiveData may emit null before any count is set; the label keeps its
                        // previous text in that case.
                        if (docsCount != null) {
                            // The total is re-read from the operation on each update, e.g. 2
                            // selected of 5 documents gives the "2" and "5" arguments.
                            selectedDocsCounter.setText(getString(R.string.dsssdk_label_selected_docs_count,
                                    docsCount,
                                    ((__ui_viewmodels_DSSOperationViewModel) viewModel).getOperation().getDocuments().length));
                        }
                    });
        } else {
            selectedDocsCounter.setVisibility(View.GONE);
        }

        // Configure RecyclerView
        recyclerView.setHasFixedSize(true);
        // A layout manager is required before any adapter set in populateContent can lay out rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Hide confirmation and declination buttons until populateContent
        confirmButton.setVisibility(View.GONE);
        // Both buttons stay hidden while certificates load, so the user cannot confirm before
        // problem certificates are known.
        declineButton.setVisibility(View.GONE);

        // Check certificates validity if enabled
        if (((__ui_viewmodels_DSSOperationViewModel) viewModel).checkCertificate) {
            ((__ui_viewmodels_DSSOperationViewModel) viewModel).loadCertificates(() -> populateContent(isDocumentsAvailable));
        } else {
            // Without certificate checking, content is populated synchronously and the buttons
            // appear at once.
            populateContent(isDocumentsAvailable);
        }
    }

    /**
     * Generates UI content based on operation data and user preferences
     *
     * @param isDocumentsAvailable true if operation has documents
     */
    private void populateContent(boolean isDocumentsAvailable) {
        // When no operation is shown, the screen works as a plain signing list with no decline
        // action.
        if (((__ui_viewmodels_DSSOperationViewModel) viewModel).isShowingOperation()) {
            String certId = ((__ui_viewmodels_DSSOperationViewModel) viewModel).getOperation().certificateId;

            // Show sign request
            if (isDocumentsAvailable) {
                // Show documents
                recyclerView.setAdapter(new __ui_adapters_DSSDocumentsAdapter(
                        Arrays.asList(((__ui_viewmodels_DSSOperationViewModel) viewModel).getOperation().getDocuments()),
                        this));

                // Show question icon with advanced operation information
                if (!((__ui_viewmodels_DSSOperationViewModel) viewModel).getCaptionList().isEmpty()) {
                    questionIcon.setVisibility(View.VISIBLE);
                    // The cast assumes the host is a __ui_activities_DSSOperationActivity; any
                    // other host throws ClassCastException on tap.
                    questionIcon.setOnClickListener(v -> ((__ui_activities_DSSOperationActivity) getHostActivity()).showOperationInfo());
                } else {
                    questionIcon.setVisibility(View.GONE);
                }
            } else {
                // Show only operation info
                if (!((__ui_viewmodels_DSSOperationViewModel) viewModel).getCaptionList().isEmpty()) {
                    recyclerView.setAdapter(new __ui_adapters_DSSOperationInfoAdapter(
                            ((__ui_viewmodels_DSSOperationViewModel) viewModel).getCaptionList(),
                            this));
                } else {
                    // Nothing is set as the adapter here, so the list stays empty while the
                    // buttons below are still shown.
                    DssLog.error("DSSOperationFragment", "Neither documents, nor operation caption are available to show");
                }

                // Don't show 'question' icon
                questionIcon.setVisibility(View.GONE);
            }

            // Configure operation-related buttons
            confirmButton.setText(R.string.dsssdk_action_confirm_operation);
            confirmButton.setOnClickListener(v -> ((__ui_viewmodels_DSSOperationViewModel) viewModel).confirmOperation());
            declineButton.setOnClickListener(v -> ((__ui_viewmodels_DSSOperationViewModel) viewModel).declineOperation());
            confirmButton.setVisibility(View.VISIBLE);
            declineButton.setVisibility(View.VISIBLE);

            // Disable signing for problem certificates, if enabled
            if (((__ui_viewmodels_DSSOperationViewModel) viewModel).checkCertificate &&
                    certId != null &&
                    ((__ui_viewmodels_DSSOperationViewModel) viewModel).isProblemCertificate(certId)) {
                // This only disables the button; it never re-enables it, so a previously disabled
                // state persists.
                confirmButton.setEnabled(false);
            }
        } else {
            // Show list of documents to sign
            recyclerView.setAdapter(new __ui_adapters_DSSDocumentsAdapter(((__ui_viewmodels_DSSOperationViewModel) viewModel).getDocumentsToSign(), this));

            // Configure 'sign' button and hide decline button
            confirmButton.setText(R.string.dsssdk_action_sign);
            confirmButton.setOnClickListener(v -> ((__ui_viewmodels_DSSOperationViewModel) viewModel).signDocuments());
            confirmButton.setVisibility(View.VISIBLE);
            // There is nothing to decline in the plain signing list, so only the sign button is
            // shown.
            declineButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected DSSError mapViews() {
        try {
            // A custom layout can put a view of another type under the same id, which fails with
            // ClassCastException on assignment.
            toolbar = rootView.findViewById(R.id.dsssdk_toolbar);
            questionIcon = rootView.findViewById(R.id.dsssdk_icon_question);
            selectedDocsCounter = rootView.findViewById(R.id.dsssdk_selected_docs_count);
            recyclerView = rootView.findViewById(R.id.dsssdk_recyclerView);
            confirmButton = rootView.findViewById(R.id.dsssdk_button_confirm_operation);
            declineButton = rootView.findViewById(R.id.dsssdk_button_decline_operation);
        } catch (ClassCastException e) {
            DssLog.error("DSSOperationFragment", "Error custom mapping view", e);
            // Error 41 reports a view of the wrong type; missing views are reported by
            // checkMappingAllSdkViews.
            return new DSSError(DSSError.DSS_ERROR_UI_CUSTOM_LAYOUT_INCORRECT);
        }
        return checkMappingAllSdkViews(toolbar, questionIcon, selectedDocsCounter, recyclerView, confirmButton, declineButton);
    }

    /**
     * Marks specified document as selected or unselected. Disables buttons when no document is selected
     *
     * @param doc document to process
     * @param isWillBeSelected new document state
     */
    protected void processDocumentSelection(@NonNull DSSOperation.DSSDocument doc, boolean isWillBeSelected) {
        if (isWillBeSelected) {
            ((__ui_viewmodels_DSSOperationViewModel) viewModel).selectDocument(doc);
        } else {
            ((__ui_viewmodels_DSSOperationViewModel) viewModel).unselectDocument(doc);
        }

        // Both buttons are enabled exactly when at least one document remains selected.
        boolean isEnabled = !((__ui_viewmodels_DSSOperationViewModel) viewModel).getSelectedDocuments().isEmpty();
        confirmButton.setEnabled(isEnabled);
        // This can re-enable a confirm button disabled for a problem certificate.
        declineButton.setEnabled(isEnabled);
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // questionIcon is left out; its visibility is decided in populateContent.
        toolbar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        selectedDocsCounter.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        declineButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        appearance.applyTheme(toolbar);
        appearance.applyTheme(questionIcon, appearance.images.questionIcon);
        appearance.applyTheme(confirmButton, appearance.buttons.confirm);
        appearance.applyTheme(declineButton, appearance.buttons.decline);
        appearance.applyTheme(selectedDocsCounter, appearance.buttons.selectedDocsCounter);
    }

    /**
     * Shows popup menu with options to view the document as raw or printable
     *
     * @param doc selected document
     * @param anchorView view the menu is anchored to
     */
    protected void showDocumentMenu(DSSOperation.DSSDocument doc, View anchorView) {
        PopupWindow popupWindow = new PopupWindow();
        // A null parent means root layout params from the menu XML are ignored; width and height
        // are set on the popup below.
        View view = getLayoutInflater().inflate(layoutMapper.getCustomViews().getMenuDocumentViewOptionsLayoutId(), null);

        TextView itemDisplayRaw;
        TextView itemDisplayPrintable;
        CardView menuCardView;

        try {
            menuCardView = view.findViewById(R.id.dsssdk_card_view_operation_menu);
            itemDisplayRaw = view.findViewById(R.id.dsssdk_menu_item_view_raw_document);
            itemDisplayPrintable = view.findViewById(R.id.dsssdk_menu_item_view_printable_document);
        } catch (ClassCastException e) {
            DssLog.error("DSSOperationFragment", "Error custom mapping view", e);
            return;
        }

        // findViewById returns null when a custom layout lacks one of these ids; the menu is then
        // not shown at all.
        if (menuCardView == null || itemDisplayRaw == null || itemDisplayPrintable == null) {
            DssLog.error("DSSOperationFragment", "Error custom mapping view: view not found");
            return;
        }

        itemDisplayRaw.setOnClickListener(v -> {
            ((__ui_viewmodels_DSSOperationViewModel) viewModel).openDocument(doc, true);
            try {
                // Dismiss failures are only logged so the already started document opening is not
                // affected.
                popupWindow.dismiss();
            } catch (Exception e) {
                DssLog.warning("DSSOperationFragment", "Caught exception dismissing popup window", e);
            }
        });

        itemDisplayPrintable.setOnClickListener(v -> {
            ((__ui_viewmodels_DSSOperationViewModel) viewModel).openDocument(doc, false);
            try {
                popupWindow.dismiss();
            } catch (Exception e) {
                DssLog.warning("DSSOperationFragment", "Caught exception dismissing popup window", e);
            }
        });

        Appearance appearance = _MyDssCore.getAppearance();
        if (appearance != null) {
            appearance.applyTheme(menuCardView, appearance.views.menuCard);
            appearance.applyTheme(view, itemDisplayRaw, appearance.buttons.menuItem);
            appearance.applyTheme(view, itemDisplayPrintable, appearance.buttons.menuItem);
        }

        popupWindow.setContentView(view);
        // Focusable and outside-touchable together let a tap outside or the back key close the
        // popup.
        popupWindow.setFocusable(true);
        popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchorView);
    }
}
