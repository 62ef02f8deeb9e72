/*
 * Serves the user's pending operations. Listing and fetching pass straight to InteractionManager,
 * and importing turns server JSON into a PCOperation. Processing checks the caller's chosen
 * transactions on the calling thread, then starts a new thread. There a keys processor yields one
 * result per transaction and a CountDownLatch waits for all of them. Results that succeeded
 * locally are then sent online through InteractionManager and merged with the local failures.
 * Every outcome, including the early check errors, reaches the caller through
 * PCSDK.postToCallbackThread.
 */
package tech.brisavik.sdk.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetOperationCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCListOperationsCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleProcessingCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCProcessOperationCallback;
import tech.brisavik.sdk.v5.utils.PCRenderType;

public class PCOperationsManager {

    /**
     * Package-private and empty; every public method here is static, so callers need no instance.
     */
    PCOperationsManager(){

    }


    //=============================================================================================
    //============================== Get operations' instances ====================================
    //=============================================================================================

    /**
     * This method is to get information about all pending operations that currently assigned on
     * the user's account.
     * @param callback callback to deliver result of operation
     */
    public static void getOperationList(final PCUser user, final PCListOperationsCallback callback ){
        PcLogger.info("PCOperationsManager","   --- getOperationsList" );
        // The result or error reaches the callback from InteractionManager; nothing is checked or
        // logged here after the request is handed over.
        InteractionManager.getInstance().getOperationsList(user, callback);

    }


    /**
     * This method is to get information about operation that is assigned on
     * the user's account and describe by specified {@code operationId}.
     * @param operationId string identifier of particular operation
     * @param callback callback to deliver result of operation
     */
    public static void getOperation(final PCUser user, final String operationId, final PCGetOperationCallback callback ){
        PcLogger.info("PCOperationsManager","   --- getOperation::operationId = " + operationId);
        // The id goes to InteractionManager as given, with no null or empty check here.
        InteractionManager.getInstance().getOperationData(user, operationId, callback);
    }



    /**
     * This method is to import operation by the json data received from server
     * @param operationJson source operation json
     * @return PCOperation instance if all is ok, null otherwise
     */
    public static PCOperation importOperation(String operationJson){

        JSONObject operationData = null;
        try {
            // Every failure in this method is thrown or raised inside the try and caught below, so
            // the caller gets null instead of an exception.
            if (operationJson == null || operationJson.isEmpty()) {
                throw new RuntimeException("The source operation json is null or empty");
            }
            String[] prefixKeys = {"answer", "operation_data"};
            // If this yields null, the toString call in the log line throws, and the import also
            // ends with null.
            operationData = SdkUtils.parseNestedJson(operationJson, prefixKeys);
            PcLogger.info("PCOperationsManager", "extracted operation json = " + operationData.toString());
            PCOperation o = new PCOperation();

            // When the key is absent, extendedCheck keeps its default value from PCOperation.
            if (operationData.has("extended_check"))
                o.extendedCheck = operationData.getBoolean("extended_check");

            if (operationData.has("description")) {
                JSONObject description = operationData.getJSONObject("description");
                // The description needs both text and text_render_type. A missing key or a name
                // PCRenderType.valueOf does not know throws and fails the whole import. Unlike
                // snippets, there is no fallback to raw here.
                o.description = description.getString("text");
                o.descriptionRenderType = PCRenderType.valueOf(description.getString("text_render_type"));
            }
            if (!operationData.has("transactions")) {
                throw new RuntimeException("No transactions passed in operation data");
            }
            JSONArray transactions = operationData.getJSONArray("transactions");
            // An empty array is rejected here. The check after the loop catches the other case,
            // where entries exist but none is usable.
            if (transactions.length() == 0) {
                throw new RuntimeException("Operation data contains empty transaction set");
            }
            // The list is sized for every entry, but only transactions that pass the filter below
            // are added.
            o.transactions = new ArrayList<>(transactions.length());
            for (int i = 0; i < transactions.length(); i++) {
                JSONObject tx = transactions.getJSONObject(i);
                PCTransaction transaction = new PCTransaction();
                // A missing or JSON-null id aborts the entire import, not just this transaction.
                if (!tx.has("transaction_id") || tx.isNull("transaction_id")) {
                    throw new RuntimeException("Missing transaction id in transaction at position " + i);
                }
                transaction.transactionId = tx.getString("transaction_id");
                // Snippet is optional. Its render type falls back to raw only when text is
                // present; a snippet without text leaves both fields unset.
                if (tx.has("snippet") && !tx.isNull("snippet")) {
                    JSONObject snippet = tx.getJSONObject("snippet");
                    if (snippet.has("text") && !snippet.isNull("text")) {
                        transaction.snippet = snippet.getString("text");
                        if(snippet.has("text_render_type") && !snippet.isNull("text_render_type"))
                            transaction.snippetRenderType = PCRenderType.valueOf(snippet.getString("text_render_type"));
                        else
                            transaction.snippetRenderType = PCRenderType.raw;
                    }
                }

                // A transaction without transaction_data is only logged and never added, so it is
                // silently dropped from the operation.
                if (tx.has("transaction_data") && !tx.isNull("transaction_data")) {
                    JSONObject transactionData = tx.getJSONObject("transaction_data");
                    if (transactionData.has("binary_data_url") && !transactionData.isNull("binary_data_url"))
                        transaction.binaryReference = transactionData.getString("binary_data_url");

                    if (transactionData.has("text") && !transactionData.isNull("text"))
                        transaction.transactionText = transactionData.getString("text");

                    // The render type falls back to raw when absent, but an unknown name still
                    // throws through valueOf.
                    if(transactionData.has("text_render_type") && !transactionData.isNull("text_render_type"))
                        transaction.textRenderType = PCRenderType.valueOf(transactionData.getString("text_render_type"));
                    else
                        transaction.textRenderType = PCRenderType.raw;

                    // Transactions without text and binary data are skipped
                    if (transaction.transactionText != null || transaction.binaryReference != null) {
                        // The data type is resolved from both the binary URL and the text, either
                        // of which may be null here.
                        transaction.dataType = SdkUtils.resolveStringDataType(transaction.binaryReference, transaction.transactionText);
                        // Every transaction imported here is marked for online confirmation.
                        transaction.typeConfirmation = PCTransaction.PCTypeConfirmation.Online;
                        o.transactions.add(transaction);
                    }
                } else {
                    PcLogger.error("PCOperationsManager", "Missing transaction data in transaction at position " + i);
                }
            }
            // Example: three entries that all lack transaction_data pass the earlier empty check,
            // but the list ends empty here, so the import returns null.
            if (o.transactions.size() == 0) {
                throw new RuntimeException("Operation does not contain any valid transaction");
            }
            if (operationData.has("app_extra") && !operationData.isNull("app_extra")) {
                o.appExtra = operationData.getString("app_extra");
            }
            return o;
        } catch (Exception e) {
            // The exception is logged and swallowed; execution falls through to return null.
            PcLogger.error("PCOperationsManager", "Exception caught while importing the operation", e);
        }
        return null;
    }



    //=============================================================================================
    //============================== Operations processing ========================================
    //=============================================================================================

    public static void processOperation(
            final PCUser user,
            final PCOperation op,
            final List<PCTransaction> txReadyToSign,
            final List<PCTransaction> txToDecline,
            final PCProcessOperationCallback callback
    ){
        // Uses the PCRegularKeysProcessor singleton as the keys processor.
        processOperation(user, op, txReadyToSign, txToDecline, PCRegularKeysProcessor.getInstance(), callback);
    }


    public static void processOperation(
            final PCUser user,
            final PCOperation op,
            final List<PCTransaction> txReadyToSign,
            final List<PCTransaction> txToDecline,
            final PCKeysProcessor keysProcessor,
            final PCProcessOperationCallback callback
    ){
        // Passes null for extended auth, so the request goes out without it.
        processOperation(user, op, txReadyToSign, txToDecline, keysProcessor, null, callback);
    }


    /**
     * Argument checks run synchronously, and each failed check posts an error and returns at once.
     * The work itself runs on a new thread, so this method returns before any callback fires.
     */
    public static void processOperation(
            final PCUser user,
            final PCOperation op,
            final List<PCTransaction> txReadyToSign,
            final List<PCTransaction> txToDecline,
            final PCKeysProcessor keysProcessor,
            final PCExtendedAuth extendedAuth,
            final PCProcessOperationCallback callback
    ){
        PcLogger.debug("PCOperationsManager", "Processing operation with ID " + op.operationId + "(with ExtAuth: " + (extendedAuth != null));
        if (extendedAuth != null) {
            // Extended auth given without authData is rejected before any transaction is touched.
            if (extendedAuth.authData == null) {
                PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_EXT_AUTH_NOT_FOUND)));
                return;
            }
        }
        // The operation's own transaction list passed alone needs no further checks
        if ((txReadyToSign != op.transactions || (txToDecline != null && !txToDecline.isEmpty()))
                && (txToDecline != op.transactions || (txReadyToSign != null && !txReadyToSign.isEmpty()))) {
            // Reached unless one list is op.transactions itself and the other is null or empty.
            // The test at the top compares references, so an equal copy of op.transactions still
            // goes through these checks.
            if ((txReadyToSign == null || txReadyToSign.isEmpty()) && (txToDecline == null || txToDecline.isEmpty())) {
                PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_MISS_TRANSACTIONS_TO_PROCESS)));
                return;
            }
            // Each chosen transaction must appear in op.transactions, as judged by PCTransaction's
            // equals through contains. The return exits processOperation itself, because these
            // loops are not inside a lambda.
            if (txReadyToSign != null && !txReadyToSign.isEmpty()) {
                for (PCTransaction tx: txReadyToSign) {
                    if (!op.transactions.contains(tx)) {
                        PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_ALIEN_TRANSACTION_IN_OPERATION)));
                        return;
                    }
                }
            }
            if (txToDecline != null && !txToDecline.isEmpty()) {
                for (PCTransaction tx: txToDecline) {
                    if (!op.transactions.contains(tx)) {
                        PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_ALIEN_TRANSACTION_IN_OPERATION)));
                        return;
                    }
                }
            }
            // The overlap check runs only when both lists are non-null. A transaction in both
            // lists, say T1 to sign and also to decline, is rejected as invalid usage.
            if (txToDecline != null && txReadyToSign != null) {
                for (PCTransaction tx: txToDecline) {
                    if (txReadyToSign.contains(tx)) {
                        PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_INVALID_METHOD_USAGE)));
                        return;
                    }
                }
                for (PCTransaction tx: txReadyToSign) {
                    if (txToDecline.contains(tx)) {
                        PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_INVALID_METHOD_USAGE)));
                        return;
                    }
                }
            }
        }

        // Everything past validation runs here, so the caller's thread never blocks on the latch
        // or the network.
        Thread processThread = new Thread(() -> {
            // The failed lists collect local errors and later the server's lists; the online lists
            // hold local successes waiting to be sent.
            final List<PCConfirmationResult> confirmFailed = new ArrayList<>();
            final List<PCDeclinationResult> declineFailed = new ArrayList<>();

            final List<PCConfirmationResult> confirmOnline = new ArrayList<>();
            final List<PCDeclinationResult> declineOnline = new ArrayList<>();

            // Example: two to sign and one to decline gives total 3, so the latch below needs
            // three countDowns before await returns.
            int total = (txReadyToSign == null ? 0 : txReadyToSign.size()) + (txToDecline == null ? 0 : txToDecline.size());

            PcLogger.info("PCOperationsManager", total + " transactions will be processed");

            final CountDownLatch getResultsLock = new CountDownLatch(total);
            // A one-element array lets the anonymous callback set the flag, since captured locals
            // must be effectively final.
            final boolean[] fatalError = {false};

            keysProcessor.process(user, txReadyToSign, txToDecline,
                    new PCMultipleProcessingCallback() {
                        @Override
                        public void onNextConfirmationResult(PCConfirmationResult result) {
                            if (result.error != null) {
                                PcLogger.error("PCOperationsManager", "No confirmation for transaction " + result.transaction.transactionId);
                                confirmFailed.add(result);
                            } else {
                                confirmOnline.add(result);
                            }
                            // Each per-transaction result, good or bad, counts the latch down
                            // once.
                            getResultsLock.countDown();
                        }

                        @Override
                        public void onNextDeclinationResult(PCDeclinationResult result) {
                            if (result.error != null) {
                                PcLogger.error("PCOperationsManager", "No declination for transaction " + result.transaction.transactionId);
                                declineFailed.add(result);
                            } else {
                                declineOnline.add(result);
                            }
                            getResultsLock.countDown();
                        }

                        @Override
                        public void error(final PCAbstractError err) {
                            fatalError[0] = true;
                            // Counting down total times releases await even if some results never
                            // arrive; further countDowns on a latch at zero do nothing.
                            for (int i = 0; i < total; i++) {
                                getResultsLock.countDown();
                            }
                            // The fatal error is reported here, and the waiting thread sees
                            // fatalError and returns without a second callback.
                            PCSDK.postToCallbackThread(() -> callback.error(err));
                        }
                    }
            );
            try {
                getResultsLock.await();
                if (fatalError[0]) {
                    PcLogger.error("PCOperationsManager", "Already finished with fatal error");
                    return;
                }
                int onlineCnt = confirmOnline.size() + declineOnline.size();
                // When every transaction failed locally, the failures are reported as a result
                // with no network call.
                if (onlineCnt == 0) {
                    PcLogger.info("PCOperationsManager", "Nothing to process online");
                    PCSDK.postToCallbackThread(() -> callback.result(op, confirmFailed, declineFailed));
                    return;
                }
                PcLogger.info("PCOperationsManager", onlineCnt + " transactions will be processed online");
                // Only locally successful results are sent to the server, along with extendedAuth,
                // which may be null.
                InteractionManager.getInstance().processOperation(user, op, confirmOnline, declineOnline, extendedAuth, new PCProcessOperationCallback() {
                    @Override
                    public void result(PCOperation operation, List<PCConfirmationResult> confirmationResults, List<PCDeclinationResult> declinationResults) {
                        // The server's lists are appended to the local failure lists. The
                        // operation passed back by InteractionManager, not op, is then reported.
                        confirmFailed.addAll(confirmationResults);
                        declineFailed.addAll(declinationResults);
                        PCSDK.postToCallbackThread(() -> callback.result(operation, confirmFailed, declineFailed));
                    }

                    @Override
                    public void error(PCAbstractError abstractError) {
                        // If every transaction went online, the network error fails the whole
                        // call. Otherwise, e.g. total 3 with onlineCnt 2, the two online results
                        // get the error attached and are reported with the one local failure as a
                        // result.
                        if (onlineCnt == total) {
                            PCSDK.postToCallbackThread(() -> callback.error(abstractError));
                        } else {
                            for (PCConfirmationResult r: confirmOnline) {
                                r.error = abstractError;
                            }
                            for (PCDeclinationResult r: declineOnline) {
                                r.error = abstractError;
                            }
                            confirmFailed.addAll(confirmOnline);
                            declineFailed.addAll(declineOnline);
                            PCSDK.postToCallbackThread(() -> callback.result(op, confirmFailed, declineFailed));
                        }
                    }
                });
            } catch (InterruptedException e) {
                // An interrupt while waiting on the latch is reported as
                // PC_ERROR_OPERATION_INTERRUPTED.
                PcLogger.error("PCOperationsManager", "Thread interrupted while waiting results", e);
                PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_INTERRUPTED)));
            }

        });
        // Only this start runs on the caller's thread; its results come later through the
        // callback.
        processThread.start();
    }

}
