/*
 * Serves a transaction to the caller as a sequence of byte blocks through getNextDataBlock, with
 * each call advancing the flags textProvided, binaryFinished and finished. The first block starts
 * with the text TLV, whose declared length covers the text, the binary file and the decline
 * reason. When the file is no larger than 2 MiB, everything goes out in that single block: binary
 * bytes, decline reason, snippet, user id, optional fingerprint and timestamp TLVs. A larger file
 * is sent as the text TLV block, then raw chunks of up to 2 MiB from a stream kept open between
 * calls, then a closing block with the remaining items. Callers set the fields before the first
 * call and keep calling while hasMoreData returns true.
 */
package tech.brisavik.sdk.core;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Помогает формировать данные транзакции для последующей упаковки в TLV и отправки на сервер
 */
class TransactionData extends PCDataProvider {

    /**
     * user and transaction must both be set before the first call. If either is null, the provider
     * returns null and marks itself finished.
     */
    PCUser user;
    PCTransaction transaction;
    /**
     * The stream is opened on the first binary read and kept across calls, so each call continues
     * where the previous chunk ended. It is closed once the file has been read to its end.
     */
    FileInputStream binaryStream;
    /**
     * When set, its UTF-8 bytes are counted in the text TLV's declared length and then appended
     * raw, not TLV-encoded, after the binary data.
     */
    String declineReason;
    /**
     * It is divided by the user's signing code expiration interval before encoding, so the
     * quotient is sent rather than the raw value.
     */
    long timestamp;

    /**
     * Сохраняет информацию о том, подготовлены ли данные по тексту транзакции для передачи на сервер
     */
    boolean textProvided = false;
    /**
     * Сохраняет информацию о том, подготовлены ли данные по бинарным данным транзакции для передачи на сервер
     */
    boolean binaryFinished = false;

    /**
     * Сохраняет информацию о том, прочитаны ли все данные транзакции
     */
    boolean finished = false;


    public TransactionData() {
        //nothing yet
    }


    @Override
    public byte[] getNextDataBlock() {

        if (user == null || transaction == null) {
            PcLogger.error("PCTransactionDataProvider", "No user or transaction available");
            finished = true;
            return null;
        }

        //Если данные читать не надо - возвращаем ссылку на null
        if (finished) {
            // Once the last block has been built, further calls log a warning and return null.
            PcLogger.warn("PCTransactionDataProvider", "Nothing to provide anymore");
            return null;
        }

        byte[] transactionTextTLV = null;
        byte[] binaryDataTLV = null;
        byte[] declineReasonTLV = null;
        byte[] snippetTLV = null;
        byte[] userIdTLV;
        byte[] timestampTLV;
        byte[] userFingerprintTLV = null;

        //если текст транзакции не был прочитан, берем его
        if (!textProvided) {

            PcLogger.verbose("PCTransactionDataProvider", "Starting to provide transaction data");

            boolean binaryDataExists = false;

            byte[] transactionTextBuffer = new byte[0];
            long binarySize = 0;
            byte[] declineReasonBuffer = null;

            // contentLength sums the text, binary and decline reason sizes before any of them is
            // emitted. For example, 10 text bytes plus a 3,000,000-byte file gives 3,000,010, with
            // the binary size added through an int cast.
            int contentLength = 0;
            if (transaction.transactionText != null) {
                try {
                    transactionTextBuffer = transaction.transactionText.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    transactionTextBuffer = transaction.transactionText.getBytes();
                }

                contentLength = transactionTextBuffer.length;

                PcLogger.verbose("PCTransactionDataProvider", "Transaction text of " + contentLength + " bytes will be provided");
            }

            if (transaction.storedBinaryFile != null) {
                binarySize = transaction.storedBinaryFile.length();
                contentLength = (int) (contentLength + binarySize);
                // Files above 2 MiB (2,097,152 bytes) are streamed over several calls. For
                // example, a 5,000,000-byte file, when each read fills the buffer, yields the text
                // TLV block, chunks of 2,097,152, 2,097,152 and 805,696 bytes, then the closing
                // block. A file of 2 MiB or less is sent within the first block.
                binaryDataExists = binarySize > 2 * 1024 * 1024;

                PcLogger.verbose("PCTransactionDataProvider", "Binary data of size " + binarySize + " bytes is to be provided");
            }

            if (declineReason != null) {
                try {
                    declineReasonBuffer = declineReason.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    declineReasonBuffer = declineReason.getBytes();
                }
                contentLength += declineReasonBuffer.length;

                PcLogger.verbose("PCTransactionDataProvider", "Decline reason of " + declineReasonBuffer.length + " bytes will be provided");
            }

            transactionTextTLV = TlvEncoder.encodeTransactionData(contentLength, transactionTextBuffer);
            // The flag is set before the early return, so the next call skips straight to the
            // binary chunks.
            textProvided = true;

            if (binaryDataExists) {
                PcLogger.debug("PCTransactionDataProvider", "Provided first part of TLV for transaction data (" + transactionTextTLV.length + " bytes)");
                // For a large file the first block carries only the text TLV, and the rest follows
                // in later calls.
                return transactionTextTLV;
            }

        }

        //если бинарные данные транзакции еще не прочитаны
        if (!binaryFinished) {
            if (transaction.storedBinaryFile != null) {

                PcLogger.verbose("PCTransactionDataProvider", "Providing binary data");

                byte[] buffer;
                try {

                    // This is true only when the stream was opened in this call. It separates a
                    // file read in one go, which is combined with everything else, from the last
                    // chunk of a streamed file, which is returned alone.
                    boolean readingAllBinary = false;
                    //проверяем состояние потока
                    if (binaryStream == null) {
                        PcLogger.verbose("PCTransactionDataProvider", "File with binary data is not opened yet, opening a new one");
                        binaryStream = new FileInputStream(transaction.storedBinaryFile);
                        readingAllBinary = true;
                    } else {
                        PcLogger.verbose("PCTransactionDataProvider", "Continue to read opened file with binary data");
                    }

                    buffer = new byte[2 * 1024 * 1024];
                    // Each call reads at most 2 MiB, the same size as the streaming threshold, so
                    // a file at or under the threshold is normally read in one go.
                    int read = binaryStream.read(buffer, 0, buffer.length);
                    PcLogger.verbose("PCTransactionDataProvider", read + " bytes read from " + transaction.storedBinaryFile.getAbsolutePath());

                    if (read != buffer.length) {
                        // A short final chunk is trimmed so that no unused buffer bytes are sent.
                        buffer = Arrays.copyOfRange(buffer, 0, read);
                    }
                    binaryDataTLV = buffer;

                    // An available() count of 0 after the read is taken as the end of the file.
                    // Because binaryFinished then stays true, the stream is not reopened.
                    if (read == 0 || binaryStream.available() == 0) {
                        PcLogger.verbose("PCTransactionDataProvider", "Finished to read binary data from file");
                        binaryStream.close();
                        binaryFinished = true;

                        // A file read in one go falls through and is joined below with the text
                        // TLV built earlier in this same call. The last chunk of a streamed file
                        // is returned alone, and the closing block comes on the next call.
                        if (readingAllBinary) {
                            PcLogger.verbose("PCTransactionDataProvider", "Full attachment was read at once");
                        } else {
                            PcLogger.debug("PCTransactionDataProvider", "Provided " + buffer.length + " bytes of binary data");
                            return buffer;
                        }
                    } else {
                        // More bytes remain, so the stream stays open for the next call.
                        binaryFinished = false;
                        PcLogger.debug("PCTransactionDataProvider", "Provided " + buffer.length + " bytes of binary data");
                        return buffer;
                    }

                } catch (Exception e) {
                    PcLogger.error("PCTransactionDataProvider", "Caught exception while retrieving next chunk of data", e);
                    // On a read error the binary part is abandoned and the closing block is still
                    // built. binaryDataTLV stays null unless the error came after it was assigned.
                    binaryFinished = true;
                }
            } else {
                // With no file there is nothing to stream, so the method goes straight to the
                // closing part.
                binaryFinished = true;
            }
        }

        PcLogger.verbose("PCTransactionDataProvider", "Text and binary data have been provided");

        if (declineReason != null) {
            byte[] declineBuffer;
            try {
                declineBuffer = declineReason.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e2) {
                declineBuffer = declineReason.getBytes();
            }
            // These bytes go in without a TLV header because their length was already counted in
            // the text TLV built in the first call.
            declineReasonTLV = declineBuffer;
        }

        if (transaction.getSnippetBytes() != null) {
            snippetTLV = TlvEncoder.encodeSnippetData(transaction.getSnippetBytes());
        }

        // user.userId must be non-null here, and getBytes uses the platform default charset rather
        // than the UTF-8 used for the text.
        userIdTLV = TlvEncoder.encodeUserId(user.userId.getBytes());

        String fingerPrint = null;
        // A fingerprint TLV is added only when the user is flagged for it and PCUsersManager
        // returns a non-empty value.
        if (user.isWithFingerPrint())
            fingerPrint = PCUsersManager.getFingerPrint();

        if (fingerPrint != null && !fingerPrint.isEmpty()) {
            userFingerprintTLV = TlvEncoder.encodeFingerPrint(fingerPrint.getBytes());
        }

        // For example, a timestamp of 1,000 with an interval of 30 encodes 33. An interval of 0
        // throws ArithmeticException, which this method does not catch.
        byte[] timestampBuffer = ByteConverter.longToBytes(timestamp / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_SIGN));
        timestampTLV = TlvEncoder.encodeTimestamp(timestampBuffer);

        // The sizes are summed first so the output is allocated once. The copies below must use
        // the same set of non-null parts, or arraycopy would overrun or leave trailing zeros.
        int dataSize = userIdTLV.length + timestampTLV.length;
        if (transactionTextTLV != null) dataSize += transactionTextTLV.length;
        if (binaryDataTLV != null) dataSize += binaryDataTLV.length;
        if (declineReasonTLV != null) dataSize += declineReasonTLV.length;
        if (snippetTLV != null) dataSize += snippetTLV.length;
        if (userFingerprintTLV != null) dataSize += userFingerprintTLV.length;

        byte[] toSign = new byte[dataSize];

        // The parts are copied in this order: text TLV, binary bytes, decline reason, snippet,
        // user id, fingerprint, timestamp. For a streamed file the text TLV and binary bytes are
        // null at this point because they went out in earlier calls.
        int startPos = 0;
        if (transactionTextTLV != null) {
            System.arraycopy(transactionTextTLV, 0, toSign, startPos, transactionTextTLV.length);
            startPos += transactionTextTLV.length;
            PcLogger.verbose("PCTransactionDataProvider", "Added text TLV: " + transactionTextTLV.length + " bytes");
        }

        if (binaryDataTLV != null) {
            System.arraycopy(binaryDataTLV, 0, toSign, startPos, binaryDataTLV.length);
            startPos += binaryDataTLV.length;
            PcLogger.verbose("PCTransactionDataProvider", "Added binary data: " + binaryDataTLV.length + " bytes");
        }

        if (declineReasonTLV != null) {
            System.arraycopy(declineReasonTLV, 0, toSign, startPos, declineReasonTLV.length);
            startPos += declineReasonTLV.length;
            PcLogger.verbose("PCTransactionDataProvider", "Added decline reason: " + declineReasonTLV.length + " bytes");
        }

        if (snippetTLV != null) {
            System.arraycopy(snippetTLV, 0, toSign, startPos, snippetTLV.length);
            startPos += snippetTLV.length;
            PcLogger.verbose("PCTransactionDataProvider", "Added snippet TLV: " + snippetTLV.length + " bytes");
        }

        System.arraycopy(userIdTLV, 0, toSign, startPos, userIdTLV.length);
        startPos += userIdTLV.length;
        PcLogger.verbose("PCTransactionDataProvider", "Added userId TLV: " + userIdTLV.length + " bytes");

        if (userFingerprintTLV != null) {
            System.arraycopy(userFingerprintTLV, 0, toSign, startPos, userFingerprintTLV.length);
            startPos += userFingerprintTLV.length;
            PcLogger.verbose("PCTransactionDataProvider", "Added fingerprint TLV: " + userFingerprintTLV.length + " bytes");
        }

        //Добавляем в конец
        System.arraycopy(timestampTLV, 0, toSign, startPos, timestampTLV.length);
        PcLogger.verbose("PCTransactionDataProvider", "Added t TLV: " + timestampTLV.length + " bytes");

        // This marks the provider done, so hasMoreData turns false and later calls return null.
        finished = true;
        return toSign;
    }

    @Override
    public boolean hasMoreData() {
        return !finished;
    }

}
