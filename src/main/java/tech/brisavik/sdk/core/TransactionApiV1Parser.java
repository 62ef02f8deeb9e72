/*
 * Turns a version 1 server answer, given as a JSON string, into a PCTransaction marked for online
 * confirmation. It returns null when the input is null or empty, or when any step throws. Values
 * are read from the top-level object and then from its optional transaction_data object, so a
 * nested value overwrites a top-level value with the same key. After the fields are filled, the
 * data type is resolved from the stored binary file and the text, so it reflects any binary_data
 * that was appended.
 */
package tech.brisavik.sdk.core;

import android.util.Base64;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCRenderType;

class TransactionApiV1Parser implements TransactionParser {

    @Override
    public PCTransaction parse(String rawTransActionJson) {

        if (rawTransActionJson == null || rawTransActionJson.isEmpty()) {
            PcLogger.error("PCTransactionImportFromAPIv1Answer", "No value passed");
            return null;
        }

        try {
            PCTransaction transaction = new PCTransaction();
            transaction.typeConfirmation = PCTransaction.PCTypeConfirmation.Online;

            JSONObject answerJson = new JSONObject(rawTransActionJson);
            PcLogger.info("PCTransactionImportFromAPIv1Answer", "getTransactionData::result = " + answerJson);

            // Android's JSONObject.getString coerces a number to its text, so a length sent as 6
            // or as "6" both reach parseIntDigits as "6".
            if (answerJson.has("confirm_code_length") && !answerJson.isNull("confirm_code_length")) {
                transaction.confirmationCodeLength = SdkUtils.parseIntDigits(answerJson.getString("confirm_code_length"));
            }

            if (answerJson.has("transaction_data") && !answerJson.isNull("transaction_data")) {
                JSONObject transactionDataJSON = answerJson.getJSONObject("transaction_data");

                PcLogger.info("PCTransactionImportFromAPIv1Answer", "getTransactionData::transaction:: = " + transaction);

                if (transactionDataJSON.has("confirm_code_length") && !transactionDataJSON.isNull("confirm_code_length")) {
                    // This is read after the top-level value, so when both are present this one
                    // wins.
                    transaction.confirmationCodeLength = SdkUtils.parseIntDigits(transactionDataJSON.getString("confirm_code_length"));
                }

                if (transactionDataJSON.has("extended_check") && !transactionDataJSON.isNull("extended_check")) {
                    transaction.extendedCheck = SdkUtils.parseBoolean(transactionDataJSON.getString("extended_check"));
                }

                if (transactionDataJSON.has("transaction_text") && !transactionDataJSON.isNull("transaction_text")) {
                    String transactionText = transactionDataJSON.getString("transaction_text");
                    // An empty text is skipped, which leaves transactionText and textRenderType
                    // untouched. Version 1 carries no render type, so any stored text is treated
                    // as raw.
                    if (!transactionText.isEmpty()) {
                        transaction.transactionText = transactionText;
                        transaction.textRenderType = PCRenderType.raw;
                    }
                }

                if (transactionDataJSON.has("binary_data") && !transactionDataJSON.isNull("binary_data")) {
                    String binaryData = transactionDataJSON.getString("binary_data");
                    if (!binaryData.isEmpty()) {
                        // binary_data is Base64, and a malformed string makes decode throw, which
                        // the catch below turns into a null result.
                        transaction.appendBinaryData(Base64.decode(binaryData, Base64.DEFAULT));
                    }
                }
            }

            transaction.dataType = SdkUtils.resolveFileDataType(transaction.storedBinaryFile, transaction.transactionText);
            return transaction;

        } catch (Exception e) {
            // Any exception discards the partly filled transaction and yields null, including a
            // JSON syntax error or a transaction_data value that is not an object.
            PcLogger.error("PCTransactionImportFromAPIv1Answer", "Caught exception while parsing transaction", e);
            return null;
        }

    }

}
