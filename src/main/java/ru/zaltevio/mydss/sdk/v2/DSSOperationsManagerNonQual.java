package ru.zaltevio.mydss.sdk.v2;

import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ru.zaltevio.mydss.sdk.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPDFNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignResultNetworkCallback;

/**
 * The operations' work without screens: approve requests built, HMAC'd with the account's key and
 * sent to the service, documents signed by it, previews fetched.
 */
final class DSSOperationsManagerNonQual extends CallbackInvoker {

    private DSSOperationsManagerNonQual() {}

    static void confirmOperation(DSSUser user, DSSOperationsManager.ApproveRequest request, DSSNetworkCallback callback) {
        DSSNetworkManager.getInstance().confirmOperation(user, request, callback);
    }

    /** Signs with a request that the application prepared. */
    static void signDocuments(DSSUser user, DSSOperationsManager.ApproveRequest request, DSSSignResultNetworkCallback callback) {
        DSSNetworkManager.getInstance().signOperation(user, request, callback);
    }

    /**
     * Signs the documents at the service: the signing operation is started, then confirmed with
     * the account's HMAC; a key behind a PIN gets it as the pinCode parameter.
     */
    static void signDocuments(DSSUser user, List<DSSOperation.DSSDocument> documents,
                              DSSOperationsManager.SignParams signParams, KeysSource keysSource,
                              DSSSignResultNetworkCallback callback) {
        DSSOperationsManager.ApproveRequest.Builder builder = new DSSOperationsManager.ApproveRequest.Builder()
                .confirmedDocuments(documents).signParams(signParams);
        if (keysSource instanceof KeysSourcePinAccessible) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("pinCode", ((KeysSourcePinAccessible) keysSource).getPin());
            builder.parameters(parameters);
        }
        DSSOperationsManager.ApproveRequest request = builder.build(user);
        if (request.offlineError != null) {
            finishWithError(callback, request.offlineError);
            return;
        }
        DSSNetworkManager.getInstance().startOperationSign(user, request, new DSSOperationsNetworkCallback() {
            @Override
            public void success(DSSOperation[] operations) {
                DSSOperation operation = operations[0];
                DSSOperationsManager.ApproveRequest confirmation = new DSSOperationsManager.ApproveRequest.Builder()
                        .operationId(operation.operationId)
                        .confirmedDocuments(Arrays.asList(operation.getDocuments()))
                        .build(user);
                if (confirmation.offlineError != null) {
                    finishWithError(callback, confirmation.offlineError);
                } else {
                    DSSNetworkManager.getInstance().confirmOperationEx(user, confirmation, callback);
                }
            }

            @Override
            public void error(DSSNetworkError error) {
                finishWithError(callback, error);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                notifyTaskCreated(callback, task);
            }
        });
    }

    /** The approve request for signing later: nothing is sent. */
    static void signDocumentsOffline(DSSUser user, List<DSSOperation.DSSDocument> documents,
                                     DSSOperationsManager.SignParams signParams,
                                     DSSApproveRequestNetworkCallback callback) {
        finishWithResult(callback, new DSSOperationsManager.ApproveRequest.Builder()
                .confirmedDocuments(documents).signParams(signParams).build(user));
    }

    /**
     * Confirms the confirmed documents and declines the declined ones (either list may be null); a
     * key behind a PIN gets it as the pinCode parameter.
     */
    static void dispatchOperation(DSSUser user, DSSOperation operation,
                                  List<DSSOperation.DSSDocument> confirmed, List<DSSOperation.DSSDocument> declined,
                                  DSSOperationsManager.SignMode signMode, KeysSource keysSource,
                                  DSSApproveRequestNetworkCallback callback) {
        DSSNetworkManager.getInstance().approveOperation(user, operation, ids(confirmed), ids(declined), signMode, keysSource, callback);
    }

    private static List<String> ids(List<DSSOperation.DSSDocument> documents) {
        if (documents == null) return null;
        List<String> ids = new ArrayList<>();
        for (DSSOperation.DSSDocument document : documents) ids.add(document.id);
        return ids;
    }

    static void getDocumentRawPDF(DSSUser user, String documentId, int pageOffset, int pageCount,
                                  DSSPDFNetworkCallback callback) {
        DSSNetworkManager.getInstance().getRawPdf(user, documentId, pageOffset, pageCount, callback);
    }

    static void getDocumentPreview(DSSUser user, String documentId, DSSPDFNetworkCallback callback) {
        DSSNetworkManager.getInstance().getDocumentPreview(user, documentId, callback);
    }

    /**
     * A downloaded document's file is named by its id ("id.dbd", its part "id.dbd.Part"): the id,
     * and no expiry, since the names carry none.
     */
    static Pair<String, Long> parseDocumentFileName(File file) {
        String name = file.getName();
        int dot = name.indexOf('.');
        return new Pair<>(dot < 0 ? name : name.substring(0, dot), null);
    }
}
