package tech.brisavik.sdk.core;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetPublicKeyCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCMultipleProcessingCallback;
import tech.brisavik.sdk.v5.utils.PCRenewRequestCallback;

/**
 * Default keys processor that uses the user's stored HMAC and ECDSA keys.
 */
public final class PCRegularKeysProcessor implements PCKeysProcessor {


    // Constructor
    private PCRegularKeysProcessor() {}



    // Static instance
    private static PCRegularKeysProcessor instance = null;



    /**
     * Lazy singleton without synchronization; concurrent first calls may create separate
     * instances.
     */
    public static PCRegularKeysProcessor getInstance(){
        if (instance == null){
            instance = new PCRegularKeysProcessor();
        }

        return instance;
    }

    @Override
    public void getPublicKey(PCUser user, PCGetPublicKeyCallback callback) {
        // Key generation runs off the caller's thread; a non-zero result becomes the error code.
        new Thread(() -> {
            PcLogger.info("PCRegularKeysProcessor", "Generating keypair");
            int result = user.generateKeyPair(PCUser.KeyPairType.ECDSA);
            PcLogger.info("PCRegularKeysProcessor", "Done with result " + result);
            if (result == 0) {
                PCSDK.postToCallbackThread(() -> callback.success(user.publicKey));
            } else {
                PCSDK.postToCallbackThread(() -> callback.error(new PCError(result)));
            }
        }).start();
    }

    @Override
    public void process(final PCUser user, final List<PCTransaction> signTxs, final List<PCTransaction> declineTxs, final PCMultipleProcessingCallback processingCallback) {
        PcLogger.info("PCRegularKeysProcessor", " --- processing transactions: " +
                (signTxs == null ? 0 : signTxs.size()) + " to be confirmed; " +
                (declineTxs == null ? 0 : declineTxs.size()) + " to be declined");
        PcLogger.info("PCRegularKeysProcessor", "STEP 1. Checking if PCUser is in valid state");

        // A non-zero code means the user cannot sign; it is reported as a fatal error for the
        // whole batch.
        int errCode = PCHelper.getUserSignCode(user);
        if (errCode != 0){
            PcLogger.error("PCRegularKeysProcessor", "User " + user.userId + " is in inappropriate state to perform confirmation or declination");
            PCSDK.postToCallbackThread(() -> processingCallback.error(new PCError(errCode)));
            return;
        }

        PcLogger.info("PCRegularKeysProcessor", "STEP 2. Extracting kHMAC to reuse for processing all transactions");
        // The HMAC key is decrypted once and shared by all tasks, not per transaction.
        byte[] encodedEncryptedKey = CryptoStoreUtils.decode(user.encryptedHmacKey);
        if (encodedEncryptedKey == null) {
            PCSDK.postToCallbackThread(() -> processingCallback.error(new PCError(PCError.PC_ERROR_HARDWARE_DECRYPTION)));
            return;
        }
        byte[] symmetricKey = KeyCache.getKeyBytes(user.credentialsHandle);
        // The key-encryption key is derived with PBKDF2-SHA256, using the cached symmetric key and
        // the user id bytes as salt.
        byte[] salt = user.userId.getBytes();
        byte[] keyEncryptionKey = CryptoHelper.PBKDF2SHA256(symmetricKey, salt);
        byte[] hmacKey = CryptoHelper.decryptData(keyEncryptionKey, encodedEncryptedKey, true);
        if (hmacKey == null) {
            PCSDK.postToCallbackThread(() -> processingCallback.error(new PCError(PCError.PC_ERROR_ACCESSING_KEY)));
            return;
        }

        PcLogger.info("PCRegularKeysProcessor", "STEP 3. Preparing thread pool to process transactions in parallel");

        boolean hasSigning = signTxs != null && signTxs.size() > 0;
        boolean hasDeclining = declineTxs != null && declineTxs.size() > 0;

        int cnt = (hasSigning ? signTxs.size() : 0);
        cnt += (hasDeclining ? declineTxs.size() : 0);

        // One fewer than the processor count, capped by the number of transactions, with a minimum
        // of 1.
        int threadsCnt = calculateThreadCount(cnt);

        PcLogger.info("PCRegularKeysProcessor", "Processing " + cnt + " transactions in " + threadsCnt + " threads");


        ExecutorService executor;
        try{
            // If creating the fixed pool throws, processing falls back to a single thread.
            executor = Executors.newFixedThreadPool(threadsCnt);
        } catch (Exception e){
            PcLogger.warn("PCRegularKeysProcessor", "Failed to get thread pool of size " + threadsCnt, e);
            executor = Executors.newSingleThreadExecutor();
        }


        PcLogger.info("PCRegularKeysProcessor", "STEP 4. Executing confirmation tasks");
        if (hasSigning){
            // The private key stays null if none is stored or decryption fails; fillConfirmation
            // receives it as is.
            byte[] privateKey = null;
            if (user.encryptedEcdsaKey != null){
                PcLogger.info("PCRegularKeysProcessor", "STEP 4.1. Extracting private key to sign all the transactions");
                encodedEncryptedKey = CryptoStoreUtils.decode(user.encryptedEcdsaKey);
                privateKey = CryptoHelper.decryptData(keyEncryptionKey, encodedEncryptedKey, true);
                PcLogger.info("PCRegularKeysProcessor", "Private key was extracted: " + (privateKey != null));
            }
            for (PCTransaction tx: signTxs) {
                // Copied into a final local so each task's lambda can capture it.
                final byte[] confirmationKey = privateKey;
                executor.submit(
                        () -> {
                            PcLogger.debug("PCRegularKeysProcessor", "Getting confirmation result for transaction " + tx.transactionId);
                            PCConfirmationResult result = new PCConfirmationResult();
                            result.transaction = tx;
                            PCConfirmation confirmation = new PCConfirmation();
                            int signResult = PCTransactionsManager.fillConfirmation(user, tx , confirmation, hmacKey, confirmationKey);
                            if (signResult == 0) {
                                result.confirmation  = confirmation;
                                result.error = null;
                            } else {
                                result.confirmation = null;
                                result.error = new PCError(signResult);
                            }
                            PcLogger.debug("PCRegularKeysProcessor", "Got confirmation result for transaction " + tx.transactionId);
                            // Callbacks run on pool threads concurrently, so the consumer receives
                            // results from several threads.
                            processingCallback.onNextConfirmationResult(result);
                        }
                );
            }


        }

        PcLogger.info("PCRegularKeysProcessor", "STEP 5. Executing declination tasks");
        if (hasDeclining){
            // Declining needs only the HMAC key, never the private key.
            for (PCTransaction tx: declineTxs) {
                executor.submit(
                        () -> {
                            PcLogger.debug("PCRegularKeysProcessor", "Getting declination result for transaction " + tx.transactionId);

                            PCDeclinationResult result = new PCDeclinationResult();
                            result.transaction = tx;
                            PCDeclination declination = new PCDeclination();
                            int declineResult = PCTransactionsManager.fillDeclination(user, tx , declination, hmacKey);

                            if (declineResult == 0) {
                                result.declination  = declination;
                                result.error = null;
                            } else {
                                result.declination = null;
                                result.error = new PCError(declineResult);
                            }
                            PcLogger.debug("PCRegularKeysProcessor", "Got declination result for transaction " + tx.transactionId);
                            processingCallback.onNextDeclinationResult(result);
                        }
                );
            }
        }
    }

    @Override
    public void renew(
            final PCUser user,
            final PCTransaction transaction,
            final String receiver,
            final PCRenewRequestCallback callback){

        // A user not ready to sign fails with error 13 before any key is touched.
        if (!user.isReadyToSign()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_USER_NOT_READY_TO_SIGN)));
            return;
        }

        PcLogger.info("PCRegularKeysProcessor", "Getting HMAC and signature with existing keys");
        byte[] encodedEncryptedKey = CryptoStoreUtils.decode(user.encryptedHmacKey);
        if (encodedEncryptedKey == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_HARDWARE_DECRYPTION)));
            return;
        }
        byte[] symmetricKey = KeyCache.getKeyBytes(user.credentialsHandle);
        byte[] salt = user.userId.getBytes();
        byte[] keyEncryptionKey = CryptoHelper.PBKDF2SHA256(symmetricKey, salt);
        byte[] hmacKey = CryptoHelper.decryptData(keyEncryptionKey, encodedEncryptedKey, true);
        if (hmacKey == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_ACCESSING_KEY)));
            return;
        }
        byte[] privateKey = null;
        if (user.encryptedEcdsaKey != null){
            PcLogger.info("PCRegularKeysProcessor", "Extracting encrypted private key");
            encodedEncryptedKey = CryptoStoreUtils.decode(user.encryptedEcdsaKey);
            privateKey = CryptoHelper.decryptData(keyEncryptionKey, encodedEncryptedKey, true);
            PcLogger.info("PCRegularKeysProcessor", "Private key was extracted: " + (privateKey != null));
        }

        PCConfirmation confirmation = new PCConfirmation();
        int result = PCTransactionsManager.fillConfirmation(user, transaction, confirmation, hmacKey, privateKey);
        if (result != 0) {
            PcLogger.error("PCRegularKeysProcessor", "Failed to get HMAC and signature, result = " + result);
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(result)));
            return;
        }
        PCRenewRequest request = new PCRenewRequest();
        request.setHmac(confirmation.confirmCode);
        request.setSignature(confirmation.signature);
        request.setActivationCode(user.getActivationCodeForRenewal());
        // A null or empty activation code aborts with error 2.
        if (request.activationCode == null || request.activationCode.isEmpty()) {
            PcLogger.error("PCRegularKeysProcessor", "Failed to calculate activation code");
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_ACTIVATION_CODE_EMPTY)));
            return;
        }

        // A replacement key pair is generated only when the user already has a public key.
        if (user.publicKey != null) {
            PcLogger.info("PCRegularKeysProcessor", "Public key exists, generating new key pair for the replacement");
            CryptoHelper.KeyPairGenerationResult keyGenRes =
                    CryptoHelper.generateKeyPair();
            if (keyGenRes.errorCode != 0) {
                PcLogger.error("PCRegularKeysProcessor", "Failed to generate new key pair, result = " + keyGenRes.errorCode);
                PCSDK.postToCallbackThread(() -> callback.error(new PCError(keyGenRes.errorCode)));
                return;
            }
            PcLogger.info("PCRegularKeysProcessor", "New key pair is generated, signing new public key with a new private key");
            request.setNewPublicKey(keyGenRes.publicKey);
            request.setNewPrivateKey(keyGenRes.privateKey);
            request.setNewKeyAlias(keyGenRes.keyAlias);
            PCDataProvider nextDataProvider = new PCPlainDataProvider(keyGenRes.publicKey);
            // The new public key is signed with the current key, linking the replacement to the
            // existing one.
            byte[] newPublicKeySignature = CryptoHelper.generateSignature(user.ecdsaKeyAlias, privateKey, nextDataProvider);
            if (newPublicKeySignature == null) {
                PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_ACCESSING_KEY)));
                return;
            }
            request.setNewPublicKeySignature(ByteConverter.byteToHex(newPublicKeySignature));
        }

        // Unlike other paths, success is invoked directly on the calling thread, not posted to the
        // callback thread.
        callback.success(request);

    }

    int calculateThreadCount(int operationsCount){
        int processors = Runtime.getRuntime().availableProcessors();

        // Leaves one core free; with one processor this gives 0, which is raised to 1 below.
        int availableProcessors = processors - 1;
        availableProcessors = Math.min(availableProcessors, operationsCount);
        if (availableProcessors == 0){
            availableProcessors = 1;
        }

        return availableProcessors;

    }

}
