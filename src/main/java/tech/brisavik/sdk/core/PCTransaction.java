package tech.brisavik.sdk.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import tech.brisavik.sdk.v5.utils.PCRenderType;

/**
 * Represents a transaction that should be signed in order to confirm it.
 */
@SuppressWarnings("WeakerAccess")
public class PCTransaction implements Serializable {

    /**
     * Package-visible fields are filled in by SDK parsing code; this class only exposes getters.
     */
    boolean extendedCheck;
    int confirmationCodeLength;
    String transactionId;
    String systemId;
    String userId;
    /**
     * Represents possible types of transaction.
     */
    public enum TransactionType {

        /**
         * The transaction type is not known.
         */
        UNDEFINED,
        LOGIN,
        PAYMENT,
        SIGN_DOCUMENT,
        OPERATION,
        CSR,
        CMS,
        PDF,
        WITH_BACKEND_CHECK,
    }

    /**
     * Describes which kind of data the transaction contains.
     */
    public enum TransactionDataType {

        /**
         * The transaction contains text only.
         */
        Text,

        /**
         * The transaction contains binary data only.
         */
        Binary,

        /**
         * The transaction contains both text and binary data.
         */
        Combined,
    }

    /**
     * Type of confirmation required for the transaction.
     */
    public enum PCTypeConfirmation {
        Offline,
        Online,
    }
    /**
     * Starts as UNDEFINED, so toDataProvider takes the default path unless a type is set.
     */
    TransactionType type = TransactionType.UNDEFINED;
    PCTypeConfirmation typeConfirmation;
    TransactionDataType dataType;
    PCRenderType textRenderType;
    String transactionText;
    String snippet;
    PCRenderType snippetRenderType;
    byte[] cmsAuthenticatedAttributes;
    String appExtra;
    /**
     * Cached file named <transactionId or random UUID>.tbd, which is the pattern PCSDK.clearCaches
     * deletes.
     */
    File storedBinaryFile;
    String binaryReference;
    boolean autosignEnabled;
    String transactionVersion;

    /**
     * Same payload as a normal confirmation, plus the decline code.
     */
    protected TransactionData createExtendedConfirmation(String declineCode) {
        TransactionData results = buildConfirmationData();
        results.declineReason = declineCode;
        return results;
    }

    protected TransactionData buildConfirmationData() {
        PcLogger.info("Transaction", "getDataForConfirmation: " + transactionText + ", snippet: " + snippet
                + ", binary: " + (storedBinaryFile == null ? 0 : storedBinaryFile.length()) + " bytes");

        TransactionData provider = new TransactionData();
        provider.transaction = this;

        return provider;
    }

    /**
     * Returns null for both a null and an empty snippet, so callers cannot tell the two apart.
     */
    protected byte[] getSnippetBytes() {
        if (snippet == null || snippet.isEmpty())
            return null;
        byte[] snippetData;
        try{
            snippetData = snippet.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            snippetData = snippet.getBytes();
        }
        return snippetData;
    }

    /**
     * Reads the binary data of the transaction from the file where it is stored.
     *
     * @return The contents of the stored file, or {@code null} if no binary data is stored or it cannot be read
     */
    @Deprecated
    public byte[] getDownloadedBinaryData() {
        try {
            if (storedBinaryFile == null || !storedBinaryFile.exists()){
                PcLogger.warn("PCTransaction", "No binary data available. Was it downloaded from server?");
                return null;
            }
            InputStream is = new FileInputStream(storedBinaryFile);
            // The cast to int limits the read buffer to files under 2 GB.
            byte[] fileData = new byte[(int) storedBinaryFile.length()];
            // A single read() may return fewer bytes than the file length; only the count is
            // logged.
            int readBytes = is.read(fileData);
            PcLogger.debug("PCTransaction", "Read " + readBytes + " bytes from file");
            is.close();
            return fileData;
        } catch (Exception e) {
            PcLogger.error("PCTransaction", "Cannot access transaction binary data", e);
        }
        return null;
    }

    /**
     * True if binary data has been downloaded locally or can still be fetched through a reference.
     */
    public boolean hasBinaryData() {
        return storedBinaryFile != null && storedBinaryFile.length() > 0 ||
            binaryReference != null && !binaryReference.isEmpty();
    }

    /**
     * CMS and PDF sign the stored authenticated attributes, CSR signs the downloaded file, and
     * every other type signs the chunked text and snippet data with the given user and timestamp.
     */
    public PCDataProvider toDataProvider(PCUser user, long timeout) {
        PCDataProvider provider;
        switch (type) {
            case CMS:
            case PDF:
                byte[] data = cmsAuthenticatedAttributes.clone();
                data[0]='1';
                provider = new PCPlainDataProvider(data);
                break;
            case CSR:
                provider = new PCPlainDataProvider(getDownloadedBinaryData());
                break;
            default:
                TransactionData tdp = buildConfirmationData();
                tdp.user = user;
                tdp.timestamp = timeout;
                provider = tdp;
        }
        return provider;
    }

    @Override
    public String toString() {
        return "PCTransaction{" + " id = " + transactionId + "; type = " + type + "; data type = " + dataType + "}";
    }
    /**
     * Returns the type of confirmation that is required for the transaction.
     * @return The {@see PCTypeConfirmation} value, {@see PCTypeConfirmation#Offline} if none was set
     */
    public PCTransaction.PCTypeConfirmation getTypeConfirmation() {
        // The Offline default is written back to the field, so later reads return it without
        // checking again.
        if (typeConfirmation == null) {
            // default interaction mode
            typeConfirmation = PCTypeConfirmation.Offline;
        }
        return typeConfirmation;
    }

    /**
     * Called once per downloaded chunk; the first call creates the file and later calls append to
     * it. Errors are logged, not thrown, so a failed chunk leaves the file shorter than expected.
     */
    protected void appendBinaryData(byte[] downloadedData) {
        try {
            if (storedBinaryFile == null) {
                PcLogger.debug("PCTransaction", "File with binary data does not exist yet, creating one...");
                Context context = PCSDK.getInstance().getContext();
                // Without an id a random name is used, so no two transactions share a file.
                String prefix = transactionId != null ? transactionId : UUID.randomUUID().toString();
                storedBinaryFile = new File(context.getCacheDir(), prefix + ".tbd");

                // A leftover file with the same name is deleted first so old data is not appended
                // to.
                if (storedBinaryFile.exists()) {
                    PcLogger.debug("PCTransaction", "Some previous file exists, deleting: " + storedBinaryFile.delete());
                }

                boolean isDataSaved = storedBinaryFile.createNewFile();

                if (!isDataSaved)
                    throw new Exception("Cannot write to " + storedBinaryFile.getAbsolutePath());
            }

            PcLogger.debug("PCTransaction", "Size of " + storedBinaryFile.getAbsolutePath() + " before appending data: " + storedBinaryFile.length());

            // Opened in append mode, so chunks must arrive in order.
            FileOutputStream outputBinaryFile = new FileOutputStream(storedBinaryFile, true);
            outputBinaryFile.write(downloadedData);
            outputBinaryFile.close();

            PcLogger.debug("PCTransaction", "Size of " + storedBinaryFile.getAbsolutePath() + " after appending data: " + storedBinaryFile.length());

        } catch (Exception e) {
            PcLogger.error("PCTransaction", "An exception occurred while appending binary data", e);
        }
    }

    /**
     * The field still points to the deleted file; hasBinaryData() then falls back to
     * binaryReference.
     */
    protected void deleteBinaryData() {
        if (storedBinaryFile != null) {
            boolean isDeleted = storedBinaryFile.delete();
            PcLogger.debug("PCTransaction", "File with binary data deleted: " + isDeleted);
        }
    }

    public String getAppExtra() {
        return appExtra;
    }

	/**
     * Returns the authenticated attributes that should be put to the CMS
     * in order to sign the transaction.
     *
     * @return {@code byte[]} array of authenticated attributes data
     */
    public byte[] getCmsAuthenticatedAttributes() {
        return cmsAuthenticatedAttributes;
    }

    public int getConfirmationCodeLength() {
        return confirmationCodeLength;
    }

    /**
     * Returns the {@see TransactionDataType} enum representation of the type, in which
     * PCTransaction is represented.
     *
     * @return The data type of the transaction
     */
    public TransactionDataType getDataType() {
        return dataType;
    }

    public String getSnippet() {
        return snippet;
    }

    public PCRenderType getSnippetRenderType() {
        return snippetRenderType;
    }

    public File getStoredBinaryData() {
        return storedBinaryFile;
    }

    public String getSystemId() {
        return systemId;
    }

    public PCRenderType getTextRenderType() {
        return textRenderType;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Returns the transaction text.
     *
     * @return The transaction text
     */
    public String getTransactionText() {
        return transactionText;
    }

	/**
     * Returns the version of the transaction.
     *
     * @return Transaction version
     */
    public String getTransactionVersion() {
        return transactionVersion;
    }

    public TransactionType getType() {
        return type;
    }

    /**
     * Returns the identifier of the user associated with this transaction.
     *
     * @return Identifier of the user to which this transaction is addressed
     */
    public String getUserId() {
        return userId;
    }

    public boolean isAutosignEnabled() {
        return autosignEnabled;
    }

    /**
     * Returns whether the transaction requires an extended check.
     *
     * @return The extended check flag
     */
    public boolean isExtendedCheck() {
        return extendedCheck;
    }
}
