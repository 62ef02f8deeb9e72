package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

/**
 * Фрагмент просмотра документов.
 */
public final class __ui_fragments_DSSDocumentFragment extends __ui_fragments_DSSFragment {

    private static final String LOG_TAG = "DSSDocumentFragment";
    private View buttonsLayout;
    private AppCompatTextView confirmButton;
    private AppCompatTextView declineButton;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private __ui_views_pinchRecycler pagesRecycler;
    private PDFPagesAdapter adapter;
    private AppCompatImageView questionIcon;
    private AppCompatImageView downloadIcon;
    private TextView corruptTitle;

    @Override
    protected int getEnterAnimation() {
        Appearance appearance = _MyDssCore.getAppearance();
        if (appearance != null) {
            return appearance.animations.document.animationEnter;
        }

        return super.getEnterAnimation();
    }

    @Override
    protected int getExitAnimation() {
        Appearance appearance = _MyDssCore.getAppearance();
        if (appearance != null) {
            return appearance.animations.document.animationExit;
        }

        return super.getExitAnimation();
    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(layoutMapper.getFragments().getDocumentFragmentLayoutId(),
                container, false);
    }

    @Override
    protected void initializeViews() {
        confirmButton.setVisibility(View.GONE);
        declineButton.setVisibility(View.GONE);

        corruptTitle.setVisibility(View.GONE);
        corruptTitle.setText(R.string.dsssdk_error_rendering_pdf);

        __ui_viewmodels_DSSOperationViewModel operationViewModel = (__ui_viewmodels_DSSOperationViewModel) viewModel;
        // With certificate checking on, the state is refreshed only after certificates load, so
        // isProblemCertificate has data to work with.
        if (operationViewModel.checkCertificate) {
            operationViewModel.loadCertificates(this::refreshState);
        } else {
            this.refreshState();
        }
    }

    @Override
    protected DSSError mapViews() {
        try {
            toolbar = rootView.findViewById(
                    R.id.dsssdk_toolbar);
            questionIcon = rootView.findViewById(
                    R.id.dsssdk_icon_question);
            downloadIcon = rootView.findViewById(
                    R.id.dsssdk_icon_download_original_document);
            progressBar = rootView.findViewById(
                    R.id.dsssdk_document_progress_bar);
            buttonsLayout = rootView.findViewById(
                    R.id.dsssdk_buttons_layout);
            pagesRecycler = rootView.findViewById(
                    R.id.dsssdk_recycler_view_pages);
            corruptTitle = rootView.findViewById(
                    R.id.dsssdk_title_corrupt_file);
            confirmButton = rootView.findViewById(
                    R.id.dsssdk_button_confirm_operation);
            declineButton = rootView.findViewById(
                    R.id.dsssdk_button_decline_operation);
        } catch (ClassCastException e) {
            DssLog.error(LOG_TAG, "Error custom mapping view", e);
            // Code 41 means a view id resolved to a view of an unexpected type.
            return new DSSError(DSSError.DSS_ERROR_UI_CUSTOM_LAYOUT_INCORRECT);
        }
        return checkMappingAllSdkViews(toolbar,
                questionIcon,
                progressBar,
                buttonsLayout,
                pagesRecycler,
                corruptTitle,
                confirmButton,
                declineButton);
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        toolbar.setVisibility(View.VISIBLE);
        pagesRecycler.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        declineButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        appearance.applyTheme(toolbar);
        appearance.applyTheme(questionIcon, appearance.images.question);
        // The download icon is optional: mapViews does not include it in the required views check.
        if (downloadIcon != null) {
            appearance.applyTheme(downloadIcon, appearance.images.download);
        }
        appearance.applyTheme(progressBar, appearance.views.progressBar);

        appearance.applyTheme(confirmButton, appearance.buttons.primary);
        appearance.applyTheme(declineButton, appearance.buttons.secondary);
    }

    /**
     * Функция отображает экран с сообщением о невозможности отображения PDF
     * в связи с возникновением ошибки.
     */
    public void setCorruptDocState() {
        pagesRecycler.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        corruptTitle.setVisibility(View.VISIBLE);
    }

    private void refreshState() {
        // State 3 shows one document for viewing or signing. State 2 shows an operation to confirm
        // or decline. Any other state leaves the views untouched and returns early.
        if (((__ui_viewmodels_DSSOperationViewModel) viewModel).getStateValue() == 3) {
            // A null current document keeps the previous toolbar title. The rest of the branch
            // still runs.
            if (((__ui_viewmodels_DSSOperationViewModel) viewModel).getCurrentDocument() == null) {
                DssLog.debug(LOG_TAG, "CurrentDocument is null");
            } else if (((__ui_viewmodels_DSSOperationViewModel) viewModel).getCurrentDocument().documentInfo != null
                    && !((__ui_viewmodels_DSSOperationViewModel) viewModel).getCurrentDocument().documentInfo.isEmpty()) {
                toolbar.setTitle(((__ui_viewmodels_DSSOperationViewModel) viewModel).getCurrentDocument().documentInfo);
            } else {
                toolbar.setTitle(R.string.dsssdk_title_view_operation);
            }
            questionIcon.setVisibility(View.GONE);
            if (((__ui_viewmodels_DSSOperationViewModel) viewModel).isShowingOperation()) {
                buttonsLayout.setVisibility(View.GONE);
                /*
                 * Для экрана отображения операции нет подтверждения операции, только скачивание.
                 */
                if (downloadIcon != null) {
                    downloadIcon.setVisibility(View.VISIBLE);
                }
            } else {
                /*
                 * При операции подписи - кнопка "ПОДПИСАТЬ".
                 */
                buttonsLayout.setVisibility(View.VISIBLE);
                confirmButton.setText(R.string.dsssdk_action_sign);
                confirmButton.setOnClickListener(v -> ((__ui_viewmodels_DSSOperationViewModel) viewModel).signDocuments());
                declineButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.VISIBLE);
            }
        } else if (((__ui_viewmodels_DSSOperationViewModel) viewModel).getStateValue() == 2) {
            String currentCertificate = ((__ui_viewmodels_DSSOperationViewModel) viewModel).getOperation().certificateId;

            toolbar.setTitle(null);
            questionIcon.setVisibility(View.VISIBLE);
            if (downloadIcon != null) {
                downloadIcon.setVisibility(View.VISIBLE);
            }
            buttonsLayout.setVisibility(View.VISIBLE);
            confirmButton.setText(R.string.dsssdk_action_confirm_operation);
            declineButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);

            /*
             ***********************************************************************************
             * Обработчики нажатий на основные кнопки.
             ***********************************************************************************
             */
            confirmButton.setOnClickListener(v -> ((__ui_viewmodels_DSSOperationViewModel) viewModel).confirmOperation());
            declineButton.setOnClickListener(v -> ((__ui_viewmodels_DSSOperationViewModel) viewModel).declineOperation());
            if (!((__ui_viewmodels_DSSOperationViewModel) viewModel).getCaptionList().isEmpty()) {
                questionIcon.setVisibility(View.VISIBLE);
                /*
                 ***********************************************************************************
                 * Обработчики нажатий на кнопку вопроса.
                 ***********************************************************************************
                 */
                questionIcon.setOnClickListener(v -> ((__ui_activities_DSSOperationActivity) getHostActivity()).showOperationInfo());
            } else {
                questionIcon.setVisibility(View.GONE);
            }

            __ui_viewmodels_DSSOperationViewModel operationViewModel = (__ui_viewmodels_DSSOperationViewModel) viewModel;
            // When certificates are checked and the operation's certificate is a problem one,
            // confirm is disabled. Nothing here enables it again.
            if (operationViewModel.checkCertificate && currentCertificate != null) {
                if (operationViewModel.isProblemCertificate(currentCertificate)) {
                    confirmButton.setEnabled(false);
                }
            }
        } else {
            DssLog.info(LOG_TAG, "State not for this fragment, waiting for resolve next state");
            return;
        }
        // Shared setup for states 2 and 3. It is reached only after one of them matched.
        toolbar.setNavigationIcon(R.drawable.dsssdk_icon_back);
        toolbar.setNavigationOnClickListener(v -> getHostActivity().onBackPressed());

        progressBar.setVisibility(View.VISIBLE);
        pagesRecycler.setVisibility(View.GONE);

        // The adapter is cleared before loading starts, so the observer below takes its
        // first-count branch again and resets the recycler.
        adapter = null;
        ((__ui_viewmodels_DSSOperationViewModel) viewModel).downloadPage(0);

        if (downloadIcon != null) {
            downloadIcon.setOnClickListener(v -> ((__ui_viewmodels_DSSOperationViewModel) viewModel).downloadDoc());
        }

        /*
         ***********************************************************************************
         * Обработчики загрузки страниц.
         ***********************************************************************************
         */
        ((__ui_viewmodels_DSSOperationViewModel) viewModel).getDownloadedPagesCountForCurrentDocument()
                .observe(getViewLifecycleOwner(), pages -> {
            // Every emission with a positive count reaches this block; a null or zero count leaves
            // the list hidden and the progress bar showing.
            if (pages != null && pages > 0) {
                DssLog.info(LOG_TAG, "Ready to show " + pages + " pages");

                // The first non-empty count builds the list. refreshState clears the adapter
                // first, so a state change rebuilds the list.
                if (adapter == null) {
                    progressBar.setVisibility(View.GONE);
                    pagesRecycler.setVisibility(View.VISIBLE);
                    // This layout manager swallows IndexOutOfBoundsException during layout. That
                    // can happen when the count read in getItemCount no longer matches the notify
                    // calls made for it.
                    pagesRecycler.setLayoutManager(new SafeLinearLayoutManager(getHostActivity()));
                    pagesRecycler.setHasFixedSize(false);

                    // Change animations are turned off, so notifyItemChanged swaps the page in
                    // place without a cross-fade.
                    RecyclerView.ItemAnimator animator = pagesRecycler.getItemAnimator();
                    if (animator instanceof SimpleItemAnimator) {
                        ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
                    }

                    adapter = new PDFPagesAdapter();
                    pagesRecycler.setAdapter(adapter);
                } else {
                    // Rebinds the last downloaded page, index count minus one, so a placeholder
                    // that was waiting for it is now drawn.
                    adapter.notifyItemChanged(pages - 1);

                    if (((__ui_viewmodels_DSSOperationViewModel) viewModel).getCurrentDocument() == null) {
                        DssLog.debug(LOG_TAG, "CurrentDocument is null");
                        return;
                    }

                    // A new placeholder row is added only while pages remain. With 3 of 5
                    // downloaded, index 3 is inserted. With 5 of 5, nothing is added.
                    if (pages < ((__ui_viewmodels_DSSOperationViewModel) viewModel).getTotalPageCountForCurrentDocument()) {
                        adapter.notifyItemInserted(pages);
                    }
                }
            }
        });
    }

    /**
     * LinearLayoutManager that logs and skips a layout pass when RecyclerView throws
     * IndexOutOfBoundsException.
     */
    private static class SafeLinearLayoutManager extends LinearLayoutManager {

        public SafeLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                DssLog.error(LOG_TAG, "Meet a IndexOutOfBoundsException in RecyclerView");
            }
        }
    }

    /**
     * Lists the document's pages. It shows every downloaded page plus one placeholder for the next
     * page, up to the total page count.
     */
    protected class PDFPagesAdapter extends RecyclerView.Adapter<PDFPageViewHolder> {
        private int lastItemCount = 0;

        public PDFPagesAdapter() {
        }

        @Override
        public int getItemCount() {
            // With no current document, the last computed count is returned, so the count does not
            // jump while the document is missing.
            if (((__ui_viewmodels_DSSOperationViewModel) viewModel).getCurrentDocument() == null) {
                DssLog.debug(LOG_TAG, "CurrentDocument is null");
                return lastItemCount;
            }

            Integer downloaded = ((__ui_viewmodels_DSSOperationViewModel) viewModel)
                    .getDownloadedPagesCountForCurrentDocument().getValue();
            int total = ((__ui_viewmodels_DSSOperationViewModel) viewModel).getTotalPageCountForCurrentDocument();
            // One extra row past the downloaded pages acts as a loading placeholder. With 3 pages
            // downloaded and 10 in total, 4 rows are shown. With 10 of 10, 10 rows are shown.
            int displayed = downloaded == null ? 0 : downloaded + 1;

            lastItemCount = Math.min(displayed, total);

            return lastItemCount;
        }

        @Override
        public void onBindViewHolder(@NonNull PDFPageViewHolder holder, int position) {
            /*
             * Так как мы переиспользуем ViewHolder-ы, то мы должны всегда сбрасывать их визуальное
             * состояние до "изначального", то есть "не загруженной страницы".
             */
            holder.pageImage.setVisibility(View.INVISIBLE);
            holder.loader.setVisibility(View.VISIBLE);

            if (((__ui_viewmodels_DSSOperationViewModel) viewModel).getCurrentDocument() == null) {
                DssLog.debug(LOG_TAG, "CurrentDocument is null");
                return;
            }

            //Если страница была загружена ранее - отрисовать
            Integer maxPage = ((__ui_viewmodels_DSSOperationViewModel) viewModel)
                    .getDownloadedPagesCountForCurrentDocument().getValue();
            // Positions are zero-based and the count is one-based, so a position is downloaded
            // when it is below the count.
            if (maxPage != null && maxPage > position) {
                DssLog.debug(LOG_TAG, "Page at position " + position + " has been already loaded");
                // Posted so that the ImageView has been laid out and getWidth returns the real
                // width to render at.
                holder.pageImage.post(() -> {
                    float pixelWidth = (float) holder.pageImage.getWidth();
                    DssLog.debug(LOG_TAG, "Got ImageView width: " + pixelWidth);
                    ((__ui_viewmodels_DSSOperationViewModel) viewModel).renderPage(position, pixelWidth, bitmap -> {
                        holder.loader.setVisibility(View.GONE);
                        holder.pageImage.setVisibility(View.VISIBLE);
                        if (bitmap != null) {
                            holder.pageImage.setImageBitmap(bitmap);
                        } else {
                            // A null bitmap clears the image, so a recycled holder does not keep
                            // showing another page.
                            holder.pageImage.setImageResource(android.R.color.transparent);
                        }
                    });
                });
            } else {
                DssLog.debug(LOG_TAG, "Page at position " + position + " not yet loaded, loading");
                //Иначе - загрузить страницу
                ((__ui_viewmodels_DSSOperationViewModel) viewModel).downloadPage(position);
            }

            Appearance appearance = _MyDssCore.getAppearance();
            if (appearance != null) {
                appearance.applyTheme(holder.loader, appearance.views.progressBar);
                appearance.applyTheme(holder.pageImage, appearance.views.pdfPage);
                if (holder.separator != null) {
                    appearance.applyTheme(holder.separator, appearance.views.pdfPageSeparator);
                }
            }
        }

        @NonNull
        @Override
        public PDFPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PDFPageViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutMapper.getListItems().getDocumentPageItemLayoutId(), parent, false));
        }
    }

    /**
     * The separator may be absent from a custom item layout. The image and loader are used without
     * a null check.
     */
    protected static class PDFPageViewHolder extends RecyclerView.ViewHolder {
        protected View rootView;
        private final ImageView pageImage;
        private final ProgressBar loader;
        private final View separator;

        public PDFPageViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            pageImage = itemView.findViewById(R.id.dsssdk_image_pdf_page);
            loader = itemView.findViewById(R.id.dsssdk_page_loader);
            separator = itemView.findViewById(R.id.dsssdk_view_pdf_page_separator);
        }
    }
}
