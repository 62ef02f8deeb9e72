package tech.brisavik.sdk.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCAutoSignerCallback;
import tech.brisavik.sdk.v5.utils.PCDeclineCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleConfirmationCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleDeclinationCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleProcessingCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCSetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCSignCallback;

public class PCTransactionsManager {
    protected enum SIGN_TYPE{
        REGULAR,
        AUTOSIGN
    }

    static int fillConfirmation(PCUser user, PCTransaction transaction, PCConfirmation confirmation, byte[] encryptedPrivateKey, byte[] privateKey){
        if(transaction.transactionText == null && transaction.storedBinaryFile == null){
            return 19;
        }

        if(transaction.hasBinaryData() && transaction.storedBinaryFile == null){
            return 32;
        }

        if(   (transaction.type == PCTransaction.TransactionType.CMS || transaction.type == PCTransaction.TransactionType.PDF)
                && (transaction.cmsAuthenticatedAttributes == null || transaction.cmsAuthenticatedAttributes.length == 0)
        ){
            return 38;
        }

        String tId = transaction.userId;
        if (tId == null || tId.isEmpty()) {
            transaction.userId = user.userId;
        }

        tId = transaction.systemId;
        if(tId == null || tId.isEmpty()) {
            transaction.systemId = user.systemId;
        }

        //GET TIME
        long t = PCHelper.timeInfo.getCorrectedTimeSeconds();

        try {
            //get confirmation code and signature
            PCConfirmation info = buildConfirmation(user, transaction, t, encryptedPrivateKey);
            if(info == null){
                return 7;
            }
            confirmation.confirmCode = info.confirmCode;
            confirmation.shortConfirmCode = info.shortConfirmCode;
            confirmation.timeStamp = info.timeStamp;

            //calculate signature
            confirmation.signature = user.signTransactionWithKey(transaction, t, privateKey);
            PcLogger.info("PCTransactionsManager","   signature = "+confirmation.signature);

            return 0;
        } catch (Exception e) {
            PcLogger.error("PCTransactionsManager","Exception caught while calculating confirmation code and signature", e);
        }

        return 7;
    }

    static int fillDeclination(PCUser user, PCTransaction transaction, PCDeclination declination, byte[] encryptedPrivateKey){
        if(transaction.transactionText == null && transaction.storedBinaryFile == null){
            return 19;
        }

        if(transaction.hasBinaryData() && transaction.storedBinaryFile == null){
            return 32;
        }

        String tId = transaction.userId;
        if (tId == null || tId.isEmpty()) {
            transaction.userId = user.userId;
        }

        tId = transaction.systemId;
        if(tId == null || tId.isEmpty()) {
            transaction.systemId = user.systemId;
        }


        PCDeclination info = buildDeclination(user, transaction, encryptedPrivateKey);

        declination.fullCode = info.fullCode;
        declination.reason = info.reason;
        declination.shortCode = info.shortCode;

        return 0;
    }

    private static PCConfirmation buildConfirmation(PCUser user, PCTransaction transaction, long t, byte[] privateKey){
        PcLogger.info("PCTransactionsManager", "   --- signOffline");

        if(transaction.transactionText == null && transaction.storedBinaryFile == null){
            PcLogger.warn("PCTransactionsManager","   transaction data is not set. NULL will be returned");
            return null;
        }

        if(transaction.hasBinaryData() && transaction.storedBinaryFile == null){
            PcLogger.warn("PCTransactionsManager","Transaction has binary data but it wasn't downloaded. NULL will be returned");
            return null;
        }

        String tId = transaction.userId;
        if (tId == null || tId.isEmpty()) {
            transaction.userId = user.userId;
        }
        tId = transaction.systemId;
        if (tId == null || tId.isEmpty()) {
            transaction.systemId = user.systemId;
        }

        byte[] confirmCode = PCUsersManager.signTransaction(user, transaction, t, privateKey);

        String fullCode = ByteConverter.byteToHex(confirmCode);
        String decimalCode = CryptoHelper.truncate(confirmCode, transaction.getConfirmationCodeLength() < 0 ? PCHelper.MIN_ATTEMPTS : transaction.getConfirmationCodeLength());

        PcLogger.info("PCTransactionsManager","   confirm decimalConfirmCode = "+decimalCode+", fullConfirmCode = "+fullCode);

        return new PCConfirmation(null, fullCode, decimalCode, t);
    }

    private static PCDeclination buildDeclination(PCUser user, PCTransaction transaction, byte[] privateKey){
        String reason = "not authorized";

        long t = PCHelper.timeInfo.getCorrectedTimeSeconds();

        PcLogger.info("PCTransactionsManager","   decline_reason set to \""+reason+"\"");
        byte[] declineCode = PCUsersManager.signTransactionWithKey(user, transaction, reason, t, privateKey);

        String fullCode = ByteConverter.byteToHex(declineCode);
        String decimalCode = CryptoHelper.truncate(declineCode, transaction.getConfirmationCodeLength() < 0 ? PCHelper.MIN_ATTEMPTS : transaction.getConfirmationCodeLength());

        PcLogger.info("PCTransactionsManager","   decline decimalDeclineCode = "+decimalCode+", fullDeclineCode = "+fullCode + ", T = " + t);

        return new PCDeclination(fullCode, decimalCode, reason, t);
    }

    /**
     * Send decline signature to the server
     */
    public static void decline(PCUser user, PCTransaction transaction, PCDeclineCallback callback){
        decline(user, Collections.singletonList(transaction), PCRegularKeysProcessor.getInstance(), new PCMultipleDeclinationCallback() {
            @Override
            public void error(PCAbstractError error) {
                if(error instanceof PCError){
                    callback.error((PCError) error, null, null);
                } else if(error instanceof PCNetError){
                    callback.error(null, (PCNetError) error, null);
                } else {
                    callback.error(new PCError(PCError.PC_ERROR_INVALID_METHOD_USAGE), null, null);
                }
            }

            @Override
            public void onNextResult(PCDeclinationResult result) {
                if(result.error == null){
                    callback.success();
                } else if(result.error instanceof PCError) {
                    callback.error((PCError) result.error, null, result.declination);
                } else if(result.error instanceof PCNetError){
                    callback.error(null, (PCNetError) result.error, result.declination);
                } else {
                    callback.error(new PCError(PCError.PC_ERROR_INVALID_METHOD_USAGE), null, result.declination);
                }
            }
        });
    }

    /**
     * Returns signed string for offline transmission
     */
    public static PCDeclination declineOffline(PCUser user, PCTransaction transaction){
        PcLogger.info("PCTransactionsManager", "   --- declineOffline");
        int userSignCode;

        if((userSignCode = PCHelper.getUserSignCode(user)) != 0){
            return null;
        }

        if(transaction.transactionText == null && transaction.storedBinaryFile == null){
            PcLogger.info("PCTransactionsManager","   transaction data is not set. NULL will be returned");
            return null;
        }

        if(transaction.hasBinaryData() && transaction.storedBinaryFile == null){
            PcLogger.info("PCTransactionsManager","Transaction has binary data but it wasn't downloaded. NULL will be returned");
            return null;
        }

        String tId = transaction.userId;
        if (tId == null || tId.isEmpty()) {
            transaction.userId = user.userId;
        }

        tId = transaction.systemId;
        if(tId == null || tId.isEmpty()) {
            transaction.systemId = user.systemId;
        }

        return buildDeclination(user, transaction, null);
    }

    /**
     * Send confirmation signature to the server
     */
    public static void sign(PCUser user, PCTransaction transaction, PCSignCallback callback){
        sign(user, transaction, null, callback);
    }

    /**
     * Sends confirmation signature to the server, optionally with extended authentication (if extendedAuth != null)
     */
    public static void sign(PCUser user, PCTransaction transaction, PCExtendedAuth extendedAuth, PCSignCallback callback){
        sign(user, Collections.singletonList(transaction), PCRegularKeysProcessor.getInstance(), extendedAuth, new PCMultipleConfirmationCallback() {
            @Override
            public void error(PCAbstractError error) {
                if(error instanceof PCError){
                    callback.error((PCError) error, null, null);
                } else {
                    callback.error(new PCError(PCError.PC_ERROR_INVALID_METHOD_USAGE), null, null);
                }
            }

            @Override
            public void onNextResult(PCConfirmationResult result) {
                if(result.error == null){
                    callback.success();
                } else if(result.error instanceof PCError) {
                    callback.error((PCError) result.error, null, result.confirmation);
                } else if(result.error instanceof PCNetError){
                    callback.error(null, (PCNetError) result.error, result.confirmation);
                } else {
                    callback.error(new PCError(PCError.PC_ERROR_INVALID_METHOD_USAGE), null, result.confirmation);
                }
            }
        });
    }

    public static void sign(PCUser user, List<PCTransaction> transactions, PCKeysProcessor keysProcessor, PCMultipleConfirmationCallback callback){
        sign(user, transactions, keysProcessor, null, callback);
    }

    public static void decline(PCUser user, List<PCTransaction> transactions, PCKeysProcessor keysProcessor, PCMultipleDeclinationCallback callback){
        PcLogger.info("PCTransactionsManager", "   --- decline");

        final Thread thread = new Thread(() -> {
            PCMultipleProcessingCallback processingCallback = new PCMultipleProcessingCallback() {
                @Override
                public void error(PCAbstractError error) {
                    PCSDK.postToCallbackThread(() -> callback.error(error));
                }

                @Override
                public void onNextConfirmationResult(PCConfirmationResult confirmationResult) {
                    PcLogger.error("PCTransactionsManager", "Suddenly got confirmation result while waiting for declinations only");

                    PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_INVALID_METHOD_USAGE)));
                }

                @Override
                public void onNextDeclinationResult(PCDeclinationResult declinationResult) {
                    if(declinationResult.error != null){
                        PCSDK.postToCallbackThread(() -> callback.onNextResult(declinationResult));
                        return;
                    }

                    InteractionManager.getInstance().declineTransaction(user, declinationResult.transaction.getTransactionId(), declinationResult.declination, new PCNetCallback() {
                        @Override
                        public void error(PCNetError error) {
                            declinationResult.error = error;
                            PCSDK.postToCallbackThread(() -> callback.onNextResult(declinationResult));
                        }

                        @Override
                        public void onTaskCancelled() {
                            declinationResult.error = new PCNetError(PCNetError.PC_ERROR_OPERATION_INTERRUPTED);
                            PCSDK.postToCallbackThread(() -> callback.onNextResult(declinationResult));
                        }

                        @Override
                        public void success() {
                            declinationResult.transaction.deleteBinaryData();
                            declinationResult.error = null;
                            PCSDK.postToCallbackThread(() -> callback.onNextResult(declinationResult));
                        }

                        @Override
                        public void onTaskCreated(PCTask task) {
                            // Nothing to do
                        }
                    });
                }
            };

            keysProcessor.process(user, null, transactions, processingCallback);
        });

        thread.start();
    }

    /**
     * Sends confirmation signatures to the server, optionally with extended authentication (if extendedAuth != null)
     */
    public static void sign(PCUser user, List<PCTransaction> transactions, PCKeysProcessor keysProcessor, PCExtendedAuth extendedAuth, PCMultipleConfirmationCallback callback){
        PcLogger.info("PCTransactionsManager", "   --- sign " + transactions.size() + " transactions (with extended authentication: " + (extendedAuth != null) + ")");

        if(extendedAuth != null && extendedAuth.authData == null){
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_EXT_AUTH_NOT_FOUND)));
            return;
        }

        final Thread thread = new Thread(() -> {
            ScoringConfig settings = PCAutoSigner.getInstance().getSettingsFor(user.getUserId());

            PCMultipleProcessingCallback processingCallback = new PCMultipleProcessingCallback() {
                @Override
                public void error(PCAbstractError error) {
                    PCSDK.postToCallbackThread(() -> callback.error(error));
                }

                @Override
                public void onNextConfirmationResult(PCConfirmationResult confirmationResult) {
                    if(confirmationResult.error != null){
                        PCSDK.postToCallbackThread(() -> callback.onNextResult(confirmationResult));
                        return;
                    }

                    PCNetCallback netCallback = new PCNetCallback(){
                        @Override
                        public void error(PCNetError error) {
                            PcLogger.error("PCTransactionsManager", "Failed to confirm transaction " + confirmationResult.transaction.transactionId);
                            confirmationResult.error = error;
                            PCSDK.postToCallbackThread(() -> callback.onNextResult(confirmationResult));
                        }

                        @Override
                        public void onTaskCancelled() {
                            PcLogger.debug("PCTransactionsManager", "Interrupted confirmation of transaction " + confirmationResult.transaction.transactionId);
                            confirmationResult.error = new PCNetError(PCNetError.PC_ERROR_OPERATION_INTERRUPTED);
                            PCSDK.postToCallbackThread(() -> callback.onNextResult(confirmationResult));
                        }

                        @Override
                        public void success() {
                            PcLogger.debug("PCTransactionsManager", "Confirmed transaction " + confirmationResult.transaction.transactionId);
                            confirmationResult.transaction.deleteBinaryData();
                            confirmationResult.error = null;
                            PCSDK.postToCallbackThread(() -> callback.onNextResult(confirmationResult));
                        }

                        @Override
                        public void onTaskCreated(PCTask task) {
                            // nothing to do
                        }
                    };

                    if (extendedAuth == null) {
                        InteractionManager.getInstance().confirmTransaction(user, confirmationResult.transaction.getTransactionId(), confirmationResult.confirmation,
                                settings == null ? null : settings.getSettings().getLabel(), netCallback);
                    } else {
                        InteractionManager.getInstance().confirmTransactionWithExtAuth(user, confirmationResult.transaction.getTransactionId(), confirmationResult.confirmation,
                                extendedAuth, settings == null ? null : settings.getSettings().getLabel(), netCallback);
                    }
                }

                @Override
                public void onNextDeclinationResult(PCDeclinationResult declinationResult) {
                    PcLogger.error("PCTransactionsManager", "Suddenly got declination result while waiting for confirmations only");

                    PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_INVALID_METHOD_USAGE)));
                }
            };

            keysProcessor.process(user, transactions, null, processingCallback);
        });

        thread.start();
    }

    /**
     * Signs the transaction with the autosign key and sends the confirmation to the server
     * @param pinCode - code sent along with the autosign confirmation
     */
    protected static void autoSign(PCUser user, PCTransaction transaction, String pinCode, PCAutoSignerCallback callback){
        PcLogger.info("PCTransactionsManager", "   --- autoSign");

        PcLogger.verbose("PCTransactionsManager","autosign encrypted key is set: "+(user.encryptedAutoSignKey != null));

        int userSignCode;

        if((userSignCode = PCHelper.getSignCodeForType(user, SIGN_TYPE.AUTOSIGN)) != 0){
            PcLogger.error("PCTransactionsManager","Autosign key validation failed ("+userSignCode+")");
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(userSignCode), null));
            return;
        }

        if(transaction.transactionText == null && transaction.storedBinaryFile == null){
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_TRANSACTION_DATA_IS_NULL), null));
            return;
        }

        if(transaction.hasBinaryData() && transaction.storedBinaryFile == null){
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_TRANSACTION_BINARY_DATA_IS_REQUIRED), null));
            return;
        }

        String tId = transaction.userId;
        if (tId == null || tId.isEmpty()) {
            transaction.userId = user.userId;
        }

        tId = transaction.systemId;
        if(tId == null || tId.isEmpty()) {
            transaction.systemId = user.systemId;
        }

        String signature = user.signTransactionWithAutoSignKey(transaction, PCHelper.timeInfo.getCorrectedTimeSeconds());
        PcLogger.info("PCTransactionsManager","   signature = "+signature);

        PcLogger.info("PCTransactionsManager","   sending confirmTransaction request to server...");

        InteractionManager.getInstance().autoconfirm(user, transaction.getTransactionId(), pinCode, signature, new PCNetCallback() {
            @Override
            public void success() {
                transaction.deleteBinaryData();
                PCSDK.postToCallbackThread(callback::success);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(null, error));
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Returns signed string for offline transmission
     */
    public static PCConfirmation signOffline(PCUser user, PCTransaction transaction){
        int userSignCode;

        if((userSignCode = PCHelper.getUserSignCode(user)) != 0){
            PcLogger.info("PCTransactionsManager", "Key validation failed: "+new PCError(userSignCode));
            return null;
        }

        //GET TIME
        long t = PCHelper.timeInfo.getCorrectedTimeSeconds();

        return buildConfirmation(user, transaction, t, null);
    }

    public static void getTransactionList(PCUser user, PCListTransactionsCallback callback){
        PcLogger.info("PCTransactionsManager", "   --- getTransactionList");

        InteractionManager.getInstance().getTransactionList(user, callback);
    }

    public static void getAutoSignTransactionList(PCUser user, PCListTransactionsCallback callback){
        PcLogger.info("PCTransactionsManager", "   --- getAutoSignTransactionList");

        InteractionManager.getInstance().getAutoSignTransactionList(user, callback);
    }

    public static void getTransaction(PCUser user, String transactionId, PCGetTransactionCallback callback){
        PcLogger.info("PCTransactionsManager", "   --- getTransaction::transactionId = " + transactionId);

        InteractionManager.getInstance().getTransactionData(user, transactionId, callback);
    }

    public static void getTransactionBinaryData(PCUser user, PCTransaction transaction, PCGetTransactionBinaryDataCallback callback){
        InteractionManager.getInstance().getTransactionBinaryData(user, transaction, callback);
    }

    protected static SourceType detectSourceType(String value){
        if(value != null && !value.isEmpty()) {
            if(value.startsWith("{") && value.endsWith("}")){ // probably json
                if(value.contains("answer")) { // there is "answer" field - api v3 answer
                    return SourceType.v3Answer;
                } else if(value.contains("transaction_id")){ // there is a tag "transaction_id" - qr v3 info
                    return SourceType.qrValueV3;
                } else { // there is no tags - just api v1 answer
                    return SourceType.v1Answer;
                }
            } else {
                String[] lines = value.replaceAll("\r\n", "\n").split("\n", 7);

                if (lines.length > 0 && lines[0].length() == 3) {
                    return SourceType.qrValue;
                }
            }
        }

        return null;
    }

    /**
     * Parsing transaction from string
     * @param value - one of older formats of transaction - QR text, Json fields (from QR or/and api response).
     * @return Parsed PCTransaction instance if passed value string has supported format. Null otherwise.
     */
    public static PCTransaction importTransaction(String value){

        SourceType sType = detectSourceType(value);

        PcLogger.info("PCTransactionsManager", "SourceType is " + sType + " for " + value);

        PCTransaction transaction = null;

        if(sType != null){
            TransactionParser parser = sType.createParser();

            if(parser != null){
                transaction = parser.parse(value);
            }
        }

        return transaction;
    }

    /**
     * Puts transaction's binary data into cache so PCTransaction can get its binary data from there
     * @param transaction - PCTransaction instance to associate binary data with
     * @param inputStream - InputStream for binary data. NOTE: It will be closed after reading is finished
     */
    public static void setTransactionBinaryData(PCTransaction transaction, InputStream inputStream, PCSetTransactionBinaryDataCallback callback){
        Thread thread = new Thread(() -> {
            File verifiedFile = new File(PCSDK.getInstance().getContext().getCacheDir(), transaction.transactionId + ".tbd");
            try {
                if(verifiedFile.exists() || verifiedFile.createNewFile()){
                    byte[] buffer = new byte[512];
                    try (FileOutputStream fos = new FileOutputStream(verifiedFile, false)) {
                        int readLength = inputStream.read(buffer);
                        while (readLength > 0) {
                            fos.write(buffer, 0, readLength);
                            readLength = inputStream.read(buffer);
                        }
                    }
                    PcLogger.debug("PCTransactionsManager", "Successfully saved " + verifiedFile.length() + " bytes of transaction binary data to " + verifiedFile.getAbsolutePath());
                    transaction.storedBinaryFile = verifiedFile;

                    PCSDK.postToCallbackThread(callback::success);
                } else {
                    PcLogger.error("PCTransactionsManager", "Cannot access " + verifiedFile.getAbsolutePath());
                    PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_TRANSACTION_BINARY_DATA_UNAVAILABLE)));
                }
            } catch (Exception e) {
                PcLogger.error("PCTransactionsManager", "Caught exception while setting binary data for transaction " + transaction.transactionId);
                if(verifiedFile.exists()){
                    PcLogger.error("PCTransactionsManager", "Error occurred while setting transaction data but file was created (" + verifiedFile.getAbsolutePath() + ") - deleting it: " + verifiedFile.delete());
                }

                PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_TRANSACTION_BINARY_DATA_UNAVAILABLE)));
            } finally {
                try{
                    inputStream.close();
                } catch (IOException e){
                    PcLogger.error("PCTransactionsManager", "Failed to close input stream", e);
                }
            }
        });

        thread.start();
    }

    enum SourceType {
        qrValue, qrValueV3, v3Answer, v1Answer;

        public TransactionParser createParser(){
            TransactionParser parser = null;

            switch (this) {
                case qrValue:
                    parser = new QrTransactionParser();
                    break;
                case qrValueV3:
                    parser = new JsonTransactionParser();
                    break;
                case v3Answer:
                    parser = new TransactionApiV3Parser();
                    break;
                case v1Answer:
                    parser = new TransactionApiV1Parser();
                    break;
            }

            return parser;
        }
    }
}
