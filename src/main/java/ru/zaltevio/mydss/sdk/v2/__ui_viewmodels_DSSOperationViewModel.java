/*
 * Drives either the confirm-or-decline flow for one pending operation or the direct signing of a
 * list of documents; which one depends on the intent extras that initialize finds. In the
 * operation path, resolveNextState loads the operation and keeps its documents in the order of the
 * given ids. It then opens the only document straight away or shows the list. Confirm or decline
 * goes through process, which dispatches at once with a generic local key source or asks for a
 * PIN; provideKeysPin or actionAfterDetectedTag then uses that PIN. The signing path fetches each
 * document description before signDocuments runs. Downloaded page files, counts and a PDF renderer
 * are kept per document id, and the finishWith methods delete those files before handing results
 * to SessionCoordinator.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ru.zaltevio.mydss.sdk.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSCertificatesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDocumentNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSGetDocumentBinaryDataCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPDFNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignResultNetworkCallback;

public class __ui_viewmodels_DSSOperationViewModel extends SdkNfcModel {

    private static final String TAG = "DSSOperationViewModel";

    /**
     * Renderer over the single preview file of the open document, used only when rawMode is false.
     * The download callback creates it lazily and closeDocument closes it; raw pages get their own
     * short-lived renderer in renderPage instead.
     */
    private PdfRenderer pdfRenderer;

    /**
     * Set when the intent carries an operation id. That selects the operation path in initialize,
     * and loadOperation uses it again as the key to find the operation in the fetched list.
     */
    private String operationId;
    private DSSOperation operation;
    /**
     * Ids of documents to sign directly, used only when no operation id is given; loadDocuments
     * fetches one description per entry.
     */
    private ArrayList<String> documentIds;
    /**
     * Order in which the operation's documents are kept after reloading. loadOperation rebuilds
     * the document array in this order and rejects the operation if any of its documents is left
     * out.
     */
    private String[] operationDocumentIds;
    /**
     * Descriptions fetched for documentIds, appended as each request completes, so their order
     * follows callback arrival. The field is null until loadDocuments starts, and resolveNextState
     * relies on that to avoid loading twice.
     */
    private List<DSSOperation.DSSDocument> documentsToSign;
    private DSSOperation.DSSDocument currentDocument;

    /**
     * Documents kept in the package. The set starts as all of the operation's documents and is
     * copied into the list passed to dispatchOperation: as the first list argument when confirmed,
     * as the second otherwise.
     */
    private Set<DSSOperation.DSSDocument> selectedDocuments;
    private List<DSSOperation.Caption> captionList;

    /**
     * Mirrors the size of selectedDocuments. Each select, each unselect and the initial fill set
     * it right after changing the set.
     */
    private MutableLiveData<Integer> selectedDocumentsCounter;

    /**
     * Downloaded files per document id. In raw mode each file holds one page, in page order; in
     * preview mode the list holds the whole document as one file.
     */
    private Map<String, List<File>> pdfPages;
    /**
     * Total page count per document id. A value of 0 means not yet known, and downloadPage treats
     * it as no upper bound.
     */
    private HashMap<String, Integer> totalPageCounts;
    /**
     * Observable count of loaded pages per document id. Raw mode raises it by one per page, while
     * preview sets it to the renderer's page count at once.
     */
    private HashMap<String, MutableLiveData<Integer>> downloadedPagesCount;
    /**
     * Network tasks started for the open document, which closeDocument cancels. openDocument and
     * resolveNextState create a new list and closeDocument sets it to null, so downloadPage
     * callbacks expect a document to be open.
     */
    private ArrayList<AsyncTask> loadingTasks;
    /**
     * Cached result of loadCertificates. isProblemCertificate needs it loaded first, because
     * streaming a null array throws.
     */
    private DSSCertificate[] certificates;
    private DSSOperationsManager.SignParams signParams;
    private DSSOperationsManager.SignMode signMode;
    /**
     * Read from the intent in the operation path only.
     */
    boolean checkCertificate;
    /**
     * Local copy of the downloaded document, set by downloadDoc just before state 5 is posted.
     */
    private File file;

    /**
     * True when the open document is shown page by page from raw PDF downloads rather than as one
     * preview file; it decides the branches in downloadPage and renderPage.
     */
    private boolean rawMode;
    private boolean showingOperation;
    /**
     * The user's confirm-or-decline choice. resumeAction reads it to pick confirm or decline, and
     * every dispatchOperation call uses it to choose which list argument receives the selection.
     */
    private boolean confirmed;
    private boolean selectionEnabled;
    /**
     * Takes effect only once the operation is loaded; see isSkippingSnippet and resolveNextState.
     */
    private boolean skippingSnippet;
    /**
     * Set in the direct signing path only. It makes signDocuments use the offline call and makes
     * the result arrive as an ApproveRequest.
     */
    private boolean signingOffline;

    /**
     * Retry action of the process error dialog. Based on the current flags, it reruns the step
     * that failed: confirm, decline (which asks again) or signing.
     */
    private final Runnable resumeAction = new Runnable() {
        @Override
        public void run() {
            if (isShowingOperation()){
                if (confirmed) {
                    confirmOperation();
                } else {
                    declineOperation();
                }
            } else {
                signDocuments();
            }
        }
    };

    /**
     * Receives the bitmap from renderPage, which is null when no scaled size could be allocated.
     */
    protected interface PageRenderingListener {
        void onPageRendered(Bitmap bitmap);
    }

    protected DSSOperation.DSSDocument getCurrentDocument() {
        return currentDocument;
    }

    protected File getFile() {
        return file;
    }

    protected DSSOperation getOperation() {
        return operation;
    }

    protected boolean isShowingOperation() {
        return showingOperation;
    }

    /**
     * False while the operation is not loaded yet, whatever the intent flag said.
     */
    protected boolean isSkippingSnippet() {
        return operation != null && skippingSnippet;
    }

    /**
     * Both the operation flow and offline signing finish with an ApproveRequest; only online
     * direct signing delivers SignResults.
     */
    @Override
    protected boolean isResultDeliveredAsApproveRequest() {
        return showingOperation || signingOffline;
    }

    @Override
    protected void checkRecognizedQR(DSSQRCode qrCode) {

    }

    @Override
    protected boolean initialize(Intent intent) {
        // Extras are parsed only after the base class accepted the intent. Any exception while
        // parsing is logged and turns into false, for example a missing or unknown sign mode name
        // given to valueOf.
        if (super.initialize(intent)) {
            try {
                operationId = intent.getStringExtra("dsssdk_extra_operation_id");
                documentIds = intent.getStringArrayListExtra("dsssdk_extra_document_ids");
                // At least one of the two ids is required; when both are present, the operation
                // path wins below.
                if (operationId == null && documentIds == null) {
                    DssLog.error(TAG, "Suddenly, both operation id and document ids are null");
                    return false;
                }
                if (operationId !=null) {
                    operationDocumentIds = intent.getStringArrayExtra("dsssdk_extra_operation_document_ids");
                    showingOperation = true;
                    signMode = DSSOperationsManager.SignMode.valueOf(
                            intent.getStringExtra("dsssdk_extra_sign_mode"));
                    selectionEnabled = intent.getBooleanExtra(
                            "dsssdk_extra_is_selection_enabled", false);
                    skippingSnippet = intent.getBooleanExtra("dsssdk_extra_is_skipping_snippet",
                            false);
                    checkCertificate = intent.getBooleanExtra("dsssdk_extra_check_certificate",
                            false);
                } else {
                    // Without an operation id, the sign params and the offline flag are read
                    // instead; the selection and snippet flags keep their defaults.
                    showingOperation = false;
                    signParams = (DSSOperationsManager.SignParams) intent
                            .getSerializableExtra("dsssdk_extra_sign_params");
                    signingOffline = intent.getBooleanExtra("dsssdk_extra_is_signing_offline", false);
                }
                return true;
            } catch (Exception e) {
                DssLog.error(TAG, "Failed to parse given intent", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Continues once a tag is detected, using the keysSource that provideKeysPin's non-LOCAL
     * branch sets. It repeats the dispatch or signing call of the PIN flow but adds key-error
     * handling. When accessKeyInvalidated is set, it also stores the key's serial number in the
     * pending protection item after success.
     */
    protected void actionAfterDetectedTag(){
        DssLog.info(TAG, "Action after detected tag");
        if (isShowingOperation()) {
            ArrayList<DSSOperation.DSSDocument> documentsList =
                    new ArrayList<>(selectedDocuments);
            DSSOperationsManagerNonQual.dispatchOperation(user, operation,
                    confirmed ? documentsList : null, confirmed ? null : documentsList,
                    signMode,
                    keysSource, new DSSApproveRequestNetworkCallback() {
                        @Override
                        public void success(DSSOperationsManager.ApproveRequest approveRequest) {
                            // The stored protection item is re-bound only after the operation
                            // succeeded with the new PIN.
                            if (accessKeyInvalidated){
                                DssLog.info(TAG, "New fingerprint was required");
                                storeSerialNumber(operation.certificateId);
                            }
                            finishWithSuccess(approveRequest);
                        }

                        @Override
                        public void error(DSSOperationsManager.ApproveRequest approveRequest) {
                            // An offline error goes through handleKeyError, so a rejected PIN can
                            // be retried. Otherwise the online result message is shown with a
                            // retry option.
                            DSSError error = approveRequest.offlineError;
                            if (error != null) {
                                handleKeyError(error, operation.certificateId);
                            } else {
                                String failMessage = approveRequest.onlineConfirmationResult
                                        .getMessage();
                                showProcessError(failMessage);
                            }
                        }

                        @Override
                        public void onTaskCreated(AsyncTask task) {
                            addTask(task);
                        }
                    });
        } else {
            DSSOperationsManagerNonQual.signDocuments(user, documentsToSign, signParams,
                    keysSource, new DSSSignResultNetworkCallback() {
                        @Override
                        public void success(DSSOperationsManager.SignResults[] signResults) {
                            // Same re-binding as in the operation branch, keyed by the certificate
                            // from the sign params.
                            if (accessKeyInvalidated){
                                DssLog.info(TAG, "New fingerprint is required");
                                storeSerialNumber(signParams.getCertId());
                            }
                            finishWithSuccess(signResults);
                        }

                        @Override
                        public void error(DSSError error) {
                            handleKeyError(error, signParams.getCertId());
                        }

                        @Override
                        public void error(DSSNetworkError networkError) {
                            String failMessage = networkError.getMessage();
                            showProcessError(failMessage);
                        }

                        @Override
                        public void onTaskCreated(AsyncTask task) {
                            addTask(task);
                        }
                    });
        }
    }

    @Override
    protected void resolveNextState() {
        DssLog.info(TAG, "Resolving state, current state: " + getStateValue());
        if (showingOperation) {
            if (operation == null) {
                loadOperation();
            } else {
                // Example: one document, skipping snippet on, raw view false and printable view
                // true gives state 2 in preview mode. With two documents, state 1 is set instead.
                if (operation.getDocuments().length == 1 && skippingSnippet
                        && (operation.getDocuments()[0].rawViewAvailable
                        || operation.getDocuments()[0].printableViewAvailable)) {
                    currentDocument = operation.getDocuments()[0];
                    // Raw view is preferred when both views exist.
                    rawMode = operation.getDocuments()[0].rawViewAvailable;
                    // A new task list is needed because downloadPage's callbacks add to it.
                    loadingTasks = new ArrayList<>();
                    setState(2);
                } else {
                    setState(1);
                }
            }
        } else if (documentIds != null && documentsToSign == null) {
            loadDocuments();
        }
    }

    @Override
    protected boolean isFingerprintForPin() {
        _StorageManager sm = _StorageManager.getInstance();
        KeyInfo keyInfo;
        if (isShowingOperation()) {
            keyInfo = findKeyInfo(operation.certificateId);
        } else {
            keyInfo = findKeyInfo(signParams.getCertId());
        }
        if (keyInfo == null) {
            DssLog.warning(TAG, "Key pair does not exist");
            return false;
        } else {
            return CryptoHelper2.getInstance().isFingerprintSupported()
                    && sm.findProtectionItem(getSerialNumber(keyInfo.containerName)) != null;
        }
    }

    @Override
    boolean isFingerprintAvailable() {
        return true;
    }

    @Override
    protected boolean canAccessKeyForPasswordDecryption() {
        DssLog.info(TAG, "canAccessKeyForPasswordDecryption() getStateValue = " + getStateValue());
        if (getStateValue() == -25) {
            KeyInfo keyInfo;
            if (isShowingOperation()) {
                keyInfo = findKeyInfo(operation.certificateId);
            } else {
                keyInfo = findKeyInfo(signParams.getCertId());
            }
            if (keyInfo == null) {
                closeWithError(new DSSError(DSSError.DSS_ERROR_KEY_PAIR_DOES_NOT_EXIST));
                return false;
            }
            return resolvePinProtection(keyInfo);
        } else {
            return super.canAccessKeyForPasswordDecryption();
        }
    }

    @Override
    protected void onWorkInterrupted() {
        // Removes every downloaded page file when the work is interrupted.
        deleteDocumentFiles();
    }

    /**
     * Deletes the files of every document id in pdfPages but keeps the map entries.
     */
    private void deleteDocumentFiles() {
        for (String id : getPdfPages().keySet()) {
            deleteDocumentFiles(id);
        }
    }

    private void deleteDocumentFiles(String id) {
        // Logs each delete result; a document with no entry is skipped.
        DssLog.debug(TAG, "Removing files for: " + id);
        List<File> files = getPdfPages().get(id);
        if (files != null) {
            for (File f: files) {
                DssLog.debug(TAG, f.getAbsolutePath()+ " deleted: " + f.delete());
            }
        }
    }

    /**
     * Fetches the operation list filtered by operationId and keeps the matching operation only
     * after checking its documents. On success it sets state -3 and calls resolveNextState, which
     * then takes the loaded branch. No match closes the flow with an expired-operation error.
     */
    private void loadOperation() {
        setState(-2);
        DSSOperationsManager.getOperationsList(user, null, operationId,
                new DSSOperationsNetworkCallback() {
                    @Override
                    public void success(DSSOperation[] operations) {
                        boolean found = false;
                        for (DSSOperation o : operations) {
                            if (operationId.equals(o.operationId)) {
                                found = true;
                                DssLog.info(TAG, "Reloaded operation, moving to showing");
                                ArrayList<DSSOperation.DSSDocument> documents =
                                        new ArrayList<>(o.documents.length);
                                // Rebuilds the document list in the order of operationDocumentIds,
                                // dropping ids the server does not list.
                                for (int i = 0; i < operationDocumentIds.length; i++) {
                                    int finalI = i;
                                    DSSOperation.DSSDocument document = Arrays.stream(o.getDocuments())
                                            .filter(d -> d.getId().equals(operationDocumentIds[finalI]))
                                            .findFirst().orElse(null);
                                    if (document != null) {
                                        documents.add(document);
                                    }
                                }
                                // Example: the server returns three documents and the intent lists
                                // two of their ids. Two are found, 2 != 3 closes the flow with a
                                // bad-arguments error, and operation stays null.
                                if (documents.size() != o.getDocuments().length) {
                                    DssLog.warning(TAG, "Wrong list of documents for operation with "
                                            + operationId);
                                    closeWithError(new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
                                    return;
                                }
                                // The filtered array replaces the server's array before the
                                // operation is stored.
                                o.documents = new DSSOperation.DSSDocument[documents.size()];
                                documents.toArray(o.documents);
                                operation = o;
                                // Each document needs a snippet view or a raw view, and one
                                // without either closes the flow; operation is already assigned at
                                // this point.
                                for (DSSOperation.DSSDocument d: o.getDocuments()){
                                    if (!d.snippetViewAvailable && !d.rawViewAvailable) {
                                        closeWithError(
                                                new DSSNetworkError(DSSNetworkError.DSS_ERROR_INVALID_DOCUMENT));
                                        return;
                                    }
                                }
                                DSSOperation.DSSOperationDescription details =
                                        operation.getDescription();
                                if (details != null){
                                    // When parsing yields nothing, the caption falls back to one
                                    // entry holding the raw caption text, labelled with the
                                    // operation info string. A null or empty caption leaves the
                                    // list empty.
                                    captionList = new ArrayList<>(details.parseCaption());
                                    if (captionList.isEmpty()){
                                        DssLog.warning(TAG, "Failed to parse caption");
                                        if (details.getCaption() != null && !details.getCaption().isEmpty()) {
                                            captionList.add(new DSSOperation.Caption(
                                                    getString(R.string.dsssdk_label_operation_info),
                                                    details.getCaption()));
                                        }
                                    }
                                } else {
                                    captionList = null;
                                }
                                // Every document starts selected, and the counter is synced with
                                // the set.
                                getSelectedDocuments().addAll(Arrays.asList(operation.getDocuments()));
                                getSelectedDocumentsCounter().setValue(getSelectedDocuments().size());
                                setState(-3);
                                resolveNextState();
                                // Stops at the first matching operation.
                                break;
                            }
                        }
                        if (!found) {
                            DssLog.warning(TAG, "Operation with id " + operationId + " not found, quitting");
                            closeWithError(new DSSNetworkError(DSSNetworkError.DSS_ERROR_OPERATION_EXPIRED));
                        }
                    }

                    @Override
                    public void error(DSSNetworkError networkError) {
                        closeWithError(networkError);
                    }

                    @Override
                    public void onTaskCreated(AsyncTask task) {
                        addTask(task);
                    }
                });
    }

    /**
     * Requests every description at once, one callback per id. State 1 is set once the number of
     * descriptions equals the number of ids, so a duplicate id is fetched twice and still counts.
     * Any failure closes the flow.
     */
    private void loadDocuments(){
        setState(-2);
        documentsToSign = new ArrayList<>();
        for (String id : documentIds) {
            DSSOperationsManager.getDocumentDescription(user, id, new DSSDocumentNetworkCallback() {
                @Override
                public void success(DSSOperation.DSSDocument document) {
                    documentsToSign.add(document);
                    DssLog.info(TAG, "Downloaded " + documentsToSign.size() + " documents");
                    if (documentsToSign.size() == documentIds.size()) {
                        setState(1);
                    }
                }

                @Override
                public void error(DSSNetworkError networkError) {
                    closeWithError(networkError);
                }

                @Override
                public void onTaskCreated(AsyncTask task) {
                    addTask(task);
                }
            });
        }
    }

    /**
     * Selection applies only to operations with more than one document.
     * ForcePartialPackageOperation turns it on and ForceEntirePacketOperation turns it off. Any
     * other mode that is not None is logged and, like a null or None mode, falls back to the
     * intent flag.
     */
    protected boolean isSelectionEnabled(){
        if (operation != null && operation.getDocuments().length > 1) {
            if (operation.getDocumentSelectionMode() != null
                    && operation.getDocumentSelectionMode() != DSSOperation.PackageOperationConfirmationMode.None) {
                if (operation.getDocumentSelectionMode()
                        == DSSOperation.PackageOperationConfirmationMode.ForcePartialPackageOperation) {
                    return true;
                }
                if (operation.getDocumentSelectionMode()
                        == DSSOperation.PackageOperationConfirmationMode.ForceEntirePacketOperation) {
                    return false;
                }
                DssLog.warning(TAG, "Unknown value of packageOperationConfirmationMode = "
                        + operation.getDocumentSelectionMode()
                        + ", continue with flag isSelectionEnabled = " + selectionEnabled);
                return selectionEnabled;
            }
            return selectionEnabled;
        }
        return false;
    }

    /**
     * Selection uses set semantics: adding a document that is already selected leaves the count
     * unchanged, and so does removing one that is not selected.
     */
    protected void selectDocument(DSSOperation.DSSDocument document) {
        DssLog.info(TAG, "Selected document " + document.id);
        getSelectedDocuments().add(document);
        getSelectedDocumentsCounter().setValue(getSelectedDocuments().size());
    }

    protected void unselectDocument(DSSOperation.DSSDocument document) {
        DssLog.info(TAG, "Unselected document " + document.id);
        getSelectedDocuments().remove(document);
        getSelectedDocumentsCounter().setValue(getSelectedDocuments().size());
    }

    /**
     * Opens a document for viewing. pdfRenderer is only closed in closeDocument, and here the
     * field is just cleared; the new task list collects the downloads started for this document.
     */
    protected void openDocument(DSSOperation.DSSDocument document, boolean raw) {
        DssLog.info(TAG, "Opened document with id " + document.id + ", raw mode: " + raw);
        currentDocument = document;
        rawMode = raw;
        pdfRenderer = null;
        loadingTasks = new ArrayList<>();
        setState(3);
    }

    /**
     * Closes the renderer and cancels this document's downloads. Its files and counters are
     * dropped only when the document has both raw and printable views, because both modes store
     * under the same document id. Any exception is logged and leaves the state unchanged.
     */
    protected void closeDocument() {
        try {
            if (pdfRenderer != null) pdfRenderer.close();
            for (AsyncTask task : loadingTasks) {
                task.cancel();
            }
            if (currentDocument.rawViewAvailable && currentDocument.printableViewAvailable) {
                // This deletes only the current document's files and drops its entries from the
                // maps.
                deleteDocumentFiles(currentDocument.id);
                getDownloadedPagesCount().remove(currentDocument.id);
                getPdfPages().remove(currentDocument.id);
            }
            currentDocument = null;
            loadingTasks = null;
            DssLog.debug(TAG, "current document set to null");
            setState(4);
        } catch (Exception e){
            DssLog.error(TAG, "Failed to close document", e);
        }

    }

    /**
     * Downloads the whole document, then copies it on a new thread into a cache subdirectory,
     * under the name taken from the document info. Failures set state -3 and show a dialog whose
     * only action closes it. Success stores the copy in file and posts state 5. The worker thread
     * uses the post variants, while the network error callback calls setState and setMessage
     * directly.
     */
    public void downloadDoc() {
        setState(-2);
        DSSOperation.DSSDocument document = currentDocument;
        String fileName = document.documentInfo;
        DSSOperationsManager.getDocumentBinaryData(user, document.id, new DSSGetDocumentBinaryDataCallback() {
            @Override
            public void success(File downloadedFile) {
                new Thread(() -> {
                    File directory = new File(getContext().getCacheDir(), "dsssdk_downloaded_docs");
                    // mkdir creates only this last directory level, and an existing directory
                    // skips the call.
                    if (!directory.exists() && !directory.mkdir()) {
                        DssLog.error(TAG, "Cannot create documents directory");
                        postState(-3);
                        postMessage(new UiMessage()
                                .setTitleId(R.string.dsssdk_dialog_error_downloading_document)
                                .setPrimaryAction(getString(R.string.dsssdk_action_close), () -> {}));
                        return;
                    }
                    // keep only the last path segment so the file stays inside the cache directory
                    File target = new File(directory, new File(fileName).getName());
                    // The downloaded file is read fully into memory, then written to the target.
                    if (!FileUtils.writeFileBytes(target, FileUtils.readFileBytes(downloadedFile))) {
                        DssLog.error(TAG, "Cannot create file");
                        postState(-3);
                        postMessage(new UiMessage()
                                .setTitleId(R.string.dsssdk_dialog_error_downloading_document)
                                .setPrimaryAction(getString(R.string.dsssdk_action_close), () -> {}));
                        return;
                    }
                    __ui_viewmodels_DSSOperationViewModel.this.file = target;
                    postState(5);
                }).start();
            }

            @Override
            public void error(DSSNetworkError networkError) {
                setState(-3);
                setMessage(new UiMessage()
                        .setTitleId(R.string.dsssdk_dialog_error_downloading_document)
                        .setPrimaryAction(getString(R.string.dsssdk_action_close), () -> {}));
            }
        });
    }

    /**
     * Loads the page at pageIndex for the open document. Raw mode fetches one page per request,
     * starting at the loaded page count. Preview mode fetches the whole document once and opens a
     * renderer on it.
     */
    protected void downloadPage(int pageIndex) {
        if (getCurrentDocument() == null) {
            DssLog.debug(TAG, "CurrentDocument is null");
            return;
        }

        MutableLiveData<Integer> downloadedPagesCount = getDownloadedPagesCountForCurrentDocument();
        // A missing value counts as zero pages.
        int pageCount = downloadedPagesCount.getValue() == null ? 0 : downloadedPagesCount.getValue();
        DssLog.debug(TAG, "Currently downloaded " + pageCount + " pages");
        int totalPageCount = getTotalPageCountForCurrentDocument();
        // A total of 0 means unknown, so the first request is never blocked. Example: with a total
        // of 5, pageIndex 5 returns here.
        if (totalPageCount != 0 && pageIndex >= totalPageCount) {
            DssLog.debug(TAG, "All pages have been downloaded");
            return;
        }
        List<File> pages = getPdfPagesForCurrentDocument();
        // In raw mode the page is present once the list is longer than pageIndex. In preview mode
        // any stored file is the whole document, but it is fetched again if no renderer is open.
        if (!pages.isEmpty() && (rawMode && pageIndex < pages.size() || !rawMode && pdfRenderer != null)) {
            if (rawMode) {
                DssLog.debug(TAG, "Page with index " + pageIndex + " was already downloaded");
            } else {
                DssLog.debug(TAG, "Already downloaded entire file");
            }
            return;
        }

        // Example in raw mode: with two pages stored and a count of 2, a call with pageIndex 4
        // still requests offset 2 with count 1. The success callback then raises the count to 3.
        DssLog.info(TAG, "Loading page with index " + pageIndex + " for " + (rawMode ? "raw view" : "preview"));
        DSSPDFNetworkCallback pdfCallback = new DSSPDFNetworkCallback() {

            @Override
            public void success(File file, int numberOfPages) {
                // The file is appended to the captured list before the null check. If the document
                // was closed meanwhile, the counters are not updated.
                pages.add(file);
                if (currentDocument == null) {
                    DssLog.debug(TAG, "Current document is null");
                    return;
                }
                if (rawMode) {
                    DssLog.info(TAG, "Raw document contains " + numberOfPages + " pages");
                    // pageCount was captured when the request started, so the new count is that
                    // value plus one; the server's page total becomes the upper bound.
                    downloadedPagesCount.setValue(pageCount + 1);
                    getTotalPageCounts().put(currentDocument.id, numberOfPages);
                } else {
                    try {
                        // In preview mode the renderer is opened once on the whole file, and its
                        // page count sets both the total and the loaded count.
                        if (pdfRenderer == null) {
                            pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                        }
                        int totalPages = pdfRenderer.getPageCount();
                        DssLog.info(TAG, "Document preview contains " + totalPages + " pages");
                        getTotalPageCounts().put(currentDocument.id, totalPages);
                        downloadedPagesCount.setValue(totalPages);
                    } catch (Exception e) {
                        DssLog.error(TAG, "Caught exception while opening PDF", e);
                        showPageLoadError(getString(R.string.dsssdk_error_opening_pdf), pageIndex);
                    }
                }
            }

            @Override
            public void error(DSSNetworkError networkError) {
                DssLog.error(TAG, "Failed download PDF with " + networkError.getMessage());
                // A failure on the first page gives state 6 instead of a retry dialog.
                if (pageIndex == 0){
                    setState(6);
                } else {
                    showPageLoadError(networkError.getMessage(), pageIndex);
                }
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                addTask(task);
                // Tasks are also tracked per document so closeDocument can cancel them.
                loadingTasks.add(task);
            }
        };
        if (rawMode) {
            DSSOperationsManagerNonQual.getDocumentRawPDF(user, currentDocument.id, pageCount, 1,
                    pdfCallback);
        } else {
            DSSOperationsManagerNonQual.getDocumentPreview(user, currentDocument.id, pdfCallback);
        }
    }

    /**
     * Retry resets the state to -3 and requests the same index again. Close gives state 6 for the
     * first page and -3 otherwise.
     */
    private void showPageLoadError(String message, int pageIndex){
        setMessage(new UiMessage()
                .setTitleId(R.string.dsssdk_dialog_failed_to_load_document)
                .setDescription(message)
                .setPrimaryAction(getString(R.string.dsssdk_action_retry),
                        () -> {
                            DssLog.debug(TAG, "Dialog notify about downloading pdf preview error set action is retry");
                            setState(-3);
                            downloadPage(pageIndex);
                        })
                .setSecondaryAction(getString(R.string.dsssdk_action_close),
                        () -> {
                            DssLog.debug(TAG, "Dialog notify about downloading pdf preview error set action is close");
                            if (pageIndex == 0){
                                DssLog.debug(TAG, "First page is corrupted");
                                setState(6);
                            } else {
                                setState(-3);
                            }
                        }));
    }

    protected void confirmOperation() {
        // Records the choice so that a retry through resumeAction repeats it.
        confirmed = true;
        process();
    }

    protected void declineOperation() {
        // Declining asks first. confirmed is cleared both before the dialog and in the yes action,
        // and the no action leaves everything as it was.
        confirmed = false;
        setMessage(new UiMessage()
                .setTitleId(R.string.dsssdk_dialog_question_decline_docs)
                .setPrimaryAction(getString(R.string.dsssdk_action_yes),
                        () -> {
                            confirmed = false;
                            process();
                        })
                .setSecondaryAction(getString(R.string.dsssdk_action_no),
                        () -> {
                            // ignored
                        }));
    }

    /**
     * Runs only when checkKey passes. With no keys source identifier or the generic local one, the
     * operation is dispatched at once with a new generic local source. Any other identifier asks
     * for a PIN, and the flow continues in provideKeysPin. Offline errors end the flow through
     * finishWithError, while online failures offer a retry.
     */
    protected void process() {
        if (checkKey()) {
            keysSourceIdentifier = DSSKeysManagerNonQual.getKeysSourceIdentifier(user,
                    operation.certificateId);
            if (keysSourceIdentifier == null
                    || keysSourceIdentifier
                    .equals(KeysSourceIdentifier.localGeneric)) {
                setState(-2);
                ArrayList<DSSOperation.DSSDocument> documentsList = new ArrayList<>(selectedDocuments);
                DSSOperationsManagerNonQual.dispatchOperation(user, operation,
                        confirmed ? documentsList : null, confirmed ? null : documentsList,
                        signMode, new KeysSourceLocalGeneric(),
                        new DSSApproveRequestNetworkCallback() {

                            @Override
                            public void success(DSSOperationsManager.ApproveRequest approveRequest) {
                                finishWithSuccess(approveRequest);
                            }

                            @Override
                            public void error(DSSOperationsManager.ApproveRequest approveRequest) {
                                DSSError offlineError = approveRequest.offlineError;
                                if (offlineError != null) {
                                    finishWithError(approveRequest);
                                } else {
                                    String failMessage = approveRequest.onlineConfirmationResult
                                            .getMessage();
                                    showProcessError(failMessage);
                                }
                            }

                            @Override
                            public void onTaskCreated(AsyncTask task) {
                                addTask(task);
                            }
                        });
            } else {
                requestPinForKeys(CredentialsType.REQUIRED_PIN_FOR_KEYS);
            }
        }
    }

    /**
     * Direct signing counterpart of process. Offline signing skips the keys source lookup and ends
     * with an ApproveRequest on both success and error. Online signing chooses between the generic
     * local source and a PIN request, as process does.
     */
    protected void signDocuments() {
        if (checkKey()) {
            if (signingOffline) {
                setState(-2);
                DSSOperationsManagerNonQual.signDocumentsOffline(user, documentsToSign, signParams,
                        new DSSApproveRequestNetworkCallback() {
                            @Override
                            public void success(DSSOperationsManager.ApproveRequest approveRequest) {
                                finishWithSuccess(approveRequest);
                            }

                            @Override
                            public void error(DSSOperationsManager.ApproveRequest approveRequest) {
                                finishWithError(approveRequest);
                            }

                            @Override
                            public void onTaskCreated(AsyncTask task) {
                                addTask(task);
                            }
                        });
            } else {
                keysSourceIdentifier = DSSKeysManagerNonQual.getKeysSourceIdentifier(user,
                        signParams.getCertId());
                if (keysSourceIdentifier == null
                        || KeysSourceIdentifier.localGeneric.equals(keysSourceIdentifier)) {
                    setState(-2);
                    DSSOperationsManagerNonQual.signDocuments(user, documentsToSign, signParams,
                            new KeysSourceLocalGeneric(),
                            new DSSSignResultNetworkCallback() {
                                @Override
                                public void success(DSSOperationsManager.SignResults[] signResults) {
                                    finishWithSuccess(signResults);
                                }

                                @Override
                                public void error(DSSError error) {
                                    closeWithError(error);
                                }

                                @Override
                                public void error(DSSNetworkError networkError) {
                                    String failMessage = networkError.getMessage();
                                    showProcessError(failMessage);
                                }

                                @Override
                                public void onTaskCreated(AsyncTask task) {
                                    addTask(task);
                                }
                            });
                } else {
                    requestPinForKeys(CredentialsType.REQUIRED_PIN_FOR_KEYS);
                }
            }
        }
    }

    @Override
    protected void provideKeysPin(String pin) {
        // For LOCAL, the work starts right away with a PIN-based source. For any other identifier,
        // a different source is built from the PIN and only the state changes here, to -30 or -26.
        if (keysSourceIdentifier.equals(KeysSourceIdentifier.LOCAL)) {
            setState(-2);
            keysSource = new PinKeysSource(pin);
            if (isShowingOperation()) {
                ArrayList<DSSOperation.DSSDocument> documentsList = new ArrayList<>(selectedDocuments);
                DSSOperationsManagerNonQual.dispatchOperation(user, operation,
                        confirmed ? documentsList : null, confirmed ? null : documentsList,
                        signMode, keysSource, new DSSApproveRequestNetworkCallback() {
                            @Override
                            public void success(DSSOperationsManager.ApproveRequest approveRequest) {
                                finishWithSuccess(approveRequest);
                            }

                            @Override
                            public void error(DSSOperationsManager.ApproveRequest approveRequest) {
                                DSSError offlineError = approveRequest.offlineError;
                                if (offlineError != null) {
                                    finishWithError(approveRequest);
                                } else {
                                    String failMessage = approveRequest.onlineConfirmationResult
                                            .getMessage();
                                    showProcessError(failMessage);
                                }
                            }

                            @Override
                            public void onTaskCreated(AsyncTask task) {
                                addTask(task);
                            }
                        });
            } else {
                DSSOperationsManagerNonQual.signDocuments(user, documentsToSign, signParams,
                        keysSource, new DSSSignResultNetworkCallback() {
                            @Override
                            public void success(DSSOperationsManager.SignResults[] signResults) {
                                finishWithSuccess(signResults);
                            }

                            @Override
                            public void error(DSSError error) {
                                closeWithError(error);
                            }

                            @Override
                            public void error(DSSNetworkError networkError) {
                                String failMessage = networkError.getMessage();
                                showProcessError(failMessage);
                            }

                            @Override
                            public void onTaskCreated(AsyncTask task) {
                                addTask(task);
                            }
                        });
            }
        } else {
            keysSource = new RutokenKeysSource(pin);
            // Sticky flag: once an earlier key error set it, it stays true. Example: fingerprints
            // are supported but no protection item is stored for the key, so isFingerprintForPin
            // returns false, the flag becomes true and state -30 is set. Without fingerprint
            // support, state -26 is set.
            accessKeyInvalidated |= !isFingerprintForPin();
            if (accessKeyInvalidated) {
                if (CryptoHelper2.getInstance().isFingerprintSupported()){
                    setState(-30);
                } else {
                    setState(-26);
                }
            } else {
                setState(-26);
            }
        }
    }

    /**
     * Shown for online failures. Retry reruns the last step through resumeAction, and close
     * returns to state -3.
     */
    private void showProcessError(String failMessage){
        setMessage(new UiMessage()
                .setTitleId(R.string.dsssdk_dialog_failed_to_load_document)
                .setDescription(failMessage)
                .setPrimaryAction(getString(R.string.dsssdk_action_retry),
                        () -> {
                            DssLog.debug(TAG, "Dialog notify about process error set action is retry");
                            resumeAction.run();
                        })
                .setSecondaryAction(getString(R.string.dsssdk_action_close),
                        () -> {
                            DssLog.debug(TAG, "Dialog notify about process error set action is close");
                            setState(-3);
                        }));
    }

    /**
     * Renders one page scaled to twice the requested width, halving the width until a bitmap fits
     * under the size limit and can be allocated. Raw mode opens a temporary renderer on that
     * page's own file (page 0) and closes it in finally. Preview renders pageIndex from the shared
     * renderer, which stays open.
     */
    protected void renderPage(int pageIndex, float width, PageRenderingListener listener) {
        DssLog.debug(TAG, "Rendering page with index " + pageIndex + " to fit width of "
                + width + "px");
        PdfRenderer currentRenderer;
        int renderIndex;
        try {
            if (rawMode) {
                File pageFile = getPdfPagesForCurrentDocument().get(pageIndex);
                DssLog.debug(TAG, "Trying to render first (and only) page from "
                        + pageFile.getAbsolutePath());
                currentRenderer = new PdfRenderer(ParcelFileDescriptor.open(pageFile,
                        ParcelFileDescriptor.MODE_READ_ONLY));
                renderIndex = 0;
            } else {
                DssLog.debug(TAG, "Trying to render page " + pageIndex + " from the only file");
                currentRenderer = pdfRenderer;
                renderIndex = pageIndex;
            }
        } catch (Exception e) {
            DssLog.error(TAG, "Caught exception while opening PDF", e);
            showPageLoadError(getString(R.string.dsssdk_error_opening_pdf), pageIndex);
            return;
        }
        try {
            PdfRenderer.Page page = currentRenderer.openPage(renderIndex);
            DssLog.debug(TAG, "page size: " + page.getWidth() + "x" + page.getHeight());

            // use float here so we do not hit calculation integer overflow
            float scaledWidth = width * 2;
            float scaledHeight;
            Bitmap renderedPage = null;
            do {
                // Height keeps the page's aspect ratio and is truncated to a whole number.
                // Example: width 540 gives scaledWidth 1080, and a 612x792 page gives 1080/612*792
                // = 1397.6, so 1397.
                scaledHeight = (int) ((scaledWidth / (float) page.getWidth()) * page.getHeight());

                DssLog.debug(TAG, "Calculated page size: " + scaledWidth + "x" + scaledHeight);
                // ARGB_8888 uses 4 bytes per pixel, so the byte size is compared with the logged
                // MAX_BITMAP_SIZE; 1080x1397x4 = 6,035,040 fits.
                if (scaledWidth * scaledHeight * 4 > 104857600f) {
                    DssLog.debug(TAG, "Size larger than MAX_BITMAP_SIZE = 104857600");
                } else {
                    try {
                        renderedPage = Bitmap.createBitmap((int) scaledWidth, (int) scaledHeight,
                                Bitmap.Config.ARGB_8888);
                        page.render(renderedPage, null, null,
                                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        break;
                    } catch (OutOfMemoryError e) {
                        DssLog.error(TAG, "Very large renderedPage", e);
                    }
                }
                scaledWidth /= 2;
            } while (scaledWidth > 0.0f);

            page.close();
            // If no size worked, renderedPage is still null and the listener receives null.
            listener.onPageRendered(renderedPage);
        } catch (Exception e) {
            DssLog.error(TAG, "Caught exception while rendering PDF", e);
            showPageLoadError(getString(R.string.dsssdk_error_rendering_pdf), pageIndex);
        } finally {
            try {
                if (rawMode) currentRenderer.close();
            } catch (Exception e) {
                DssLog.error(TAG, "Caught exception trying to close renderer", e);
            }
        }
    }

    /**
     * Each finishWith method deletes the downloaded files, sets state -1 and hands the result to
     * SessionCoordinator.
     */
    protected void finishWithSuccess(DSSOperationsManager.SignResults[] signResults) {
        deleteDocumentFiles();
        setState(-1);
        SessionCoordinator.getInstance().deliverSignResults(signResults);
    }

    protected void finishWithSuccess(DSSOperationsManager.ApproveRequest request) {
        deleteDocumentFiles();
        setState(-1);
        SessionCoordinator.getInstance().deliverApproveRequest(request);
    }

    protected void finishWithError(DSSOperationsManager.ApproveRequest request) {
        deleteDocumentFiles();
        setState(-1);
        SessionCoordinator.getInstance().deliverApproveError(request);
    }

    /**
     * Acts only when a pinProtection is pending: it names the item after the serial number of the
     * certificate's key container and replaces the stored item. A missing key or serial is logged,
     * and nothing is stored.
     */
    private void storeSerialNumber(String certId){
        if (pinProtection != null) {
            KeyInfo keyInfo = findKeyInfo(certId);
            if (keyInfo == null) {
                DssLog.warning(TAG, "Key pair does not exist");
            } else {
                String serial = getSerialNumber(keyInfo.containerName);
                if (serial != null) {
                    pinProtection.setName(serial);
                    _StorageManager.getInstance().replaceProtectionItem(pinProtection);
                } else {
                    DssLog.warning(TAG, "Failed to get serial number for " + keyInfo.containerName);
                }
            }
        }
    }

    /**
     * Only error type 5 combined with the non-LOCAL key source built in provideKeysPin is
     * recoverable. In that case the stored protection item for the key's serial is removed and
     * accessKeyInvalidated is set. The next provideKeysPin call then takes its invalidated branch,
     * a later success stores the serial again, and a dialog asks for the PIN. Every other case,
     * including a failed removal, closes the flow with the error.
     */
    private void handleKeyError(DSSError error, String certId){
        DssLog.info(TAG, "Key pair does not exist");
        if (keysSource instanceof RutokenKeysSource
                && error.getType() == 5) {
            DssLog.info(TAG, "Password for card incorrect");
            KeyInfo keyInfo = findKeyInfo(certId);
            if (keyInfo != null) {
                if (_StorageManager.getInstance().removeProtectionItem(getSerialNumber(keyInfo.containerName))) {
                    accessKeyInvalidated = true;
                    setMessage(new UiMessage()
                            .setTitleId(R.string.dsssdk_dialog_internal_error_password_incorrect)
                            .setPrimaryAction(getString(R.string.dsssdk_action_ok),
                                    () -> requestPinForKeys(CredentialsType.REQUIRED_PIN_FOR_KEYS)));
                } else {
                    closeWithError(error);
                }
            } else {
                DssLog.warning(TAG, "Key pair does not exist");
                closeWithError(error);
            }
        } else {
            closeWithError(error);
        }
    }

    /**
     * Lazily created collections, so these getters never return null.
     */
    protected Set<DSSOperation.DSSDocument> getSelectedDocuments() {
        if (selectedDocuments == null) selectedDocuments = new HashSet<>();
        return selectedDocuments;
    }

    protected List<DSSOperation.Caption> getCaptionList() {
        if (captionList == null) captionList = new ArrayList<>();
        return captionList;
    }

    protected List<DSSOperation.DSSDocument> getDocumentsToSign() {
        if (documentsToSign == null) documentsToSign = new ArrayList<>();
        return documentsToSign;
    }

    protected MutableLiveData<Integer> getSelectedDocumentsCounter() {
        if (selectedDocumentsCounter == null) selectedDocumentsCounter = new MutableLiveData<>();
        return selectedDocumentsCounter;
    }

    protected Map<String, List<File>> getPdfPages() {
        if (pdfPages == null) pdfPages = new HashMap<>();
        return pdfPages;
    }

    protected HashMap<String, Integer> getTotalPageCounts() {
        if (totalPageCounts == null) totalPageCounts = new HashMap<>();
        return totalPageCounts;
    }

    protected HashMap<String, MutableLiveData<Integer>> getDownloadedPagesCount() {
        if (downloadedPagesCount == null) downloadedPagesCount = new HashMap<>();
        return downloadedPagesCount;
    }

    /**
     * Requires an open document. An empty list is created on first use, so requireNonNull cannot
     * fail.
     */
    protected List<File> getPdfPagesForCurrentDocument() {
        if (!getPdfPages().containsKey(currentDocument.id)) {
            getPdfPages().put(currentDocument.id, new ArrayList<>());
        }
        return Objects.requireNonNull(getPdfPages().get(currentDocument.id));
    }

    protected MutableLiveData<Integer> getDownloadedPagesCountForCurrentDocument() {
        if (!getDownloadedPagesCount().containsKey(currentDocument.id)) {
            getDownloadedPagesCount().put(currentDocument.id, new MutableLiveData<>(0));
        }
        return Objects.requireNonNull(getDownloadedPagesCount().get(currentDocument.id));
    }

    /**
     * Records 0 for a document not seen yet, meaning the total is unknown.
     */
    protected int getTotalPageCountForCurrentDocument() {
        if (!getTotalPageCounts().containsKey(currentDocument.id)){
            getTotalPageCounts().put(currentDocument.id, 0);
        }
        Integer count = getTotalPageCounts().get(currentDocument.id);
        return count != null ? count : 0;
    }

    /**
     * Loads certificates once, and later calls run onLoaded immediately. A failure closes the
     * flow, and onLoaded never runs.
     */
    protected void loadCertificates(Runnable onLoaded) {
        if (certificates == null) {
            DssLog.info(TAG, "Certificates loading");
            DSSCertificatesManager.listCertificates(user, new DSSCertificatesNetworkCallback() {
                @Override
                public void success(DSSCertificate[] dssCertificates) {
                    certificates = dssCertificates;
                    DssLog.info(TAG, "Certificates loaded");
                    onLoaded.run();
                }

                @Override
                public void error(DSSNetworkError networkError) {
                    closeWithError(networkError);
                }
            });
        } else {
            DssLog.info(TAG, "Certificates has been loaded");
            onLoaded.run();
        }
    }

    /**
     * A certificate is a problem when there is no Crt certificate with this id, when its state is
     * not active, or when the current time is divided by 1000 and falls outside notBefore to
     * notAfter. Example: notBefore 100, notAfter 200 and a scaled time of 250 counts as expired,
     * so the result is true.
     */
    public boolean isProblemCertificate(String dssCertificateId) {
        Optional<DSSCertificate> optionalCertificate = Arrays.stream(certificates)
                .filter(certificate -> Objects.equals(certificate.dssCertificateId,dssCertificateId)
                        && certificate.type == DSSCertificate.Type.Crt)
                .findFirst();
        if (optionalCertificate.isPresent()) {
            long currentTime = _MyDssCore.getCurrentTime() / 1000;
            long notAfter = optionalCertificate.get().notAfter;
            long notBefore = optionalCertificate.get().notBefore;
            // A time equal to either bound still counts as valid.
            boolean isExpired = currentTime > notAfter || currentTime < notBefore;
            return optionalCertificate.get().state != DSSCertificate.State.active || isExpired;
        }
        return true;
    }
}
