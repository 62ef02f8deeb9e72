/*
 * Builds a PCTransaction from a JSON string that SdkUtils.parseNestedJson turns into an object.
 * Each known field is copied only when its key is present and not JSON null, so absent keys leave
 * the transaction's defaults. Numeric and boolean fields are read as strings and converted through
 * SdkUtils helpers, and unknown or missing render types fall back to raw. Null or empty input, and
 * any exception during parsing, give null instead of a partial transaction.
 */
package tech.brisavik.sdk.core;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCRenderType;

class JsonTransactionParser implements TransactionParser {
    private static final String logTag = "z";

    @Override
    public PCTransaction parse(String resultData) {
        if (resultData == null || resultData.isEmpty()) {
            return null;
        }

        try {
            PCTransaction transaction = new PCTransaction();

            // result data is JSON
            JSONObject resultJSON = SdkUtils.parseNestedJson(resultData);
            PcLogger.info(logTag, "getTransactionData::result = " + resultJSON);

            if (resultJSON.has("confirm_code_length") && !resultJSON.isNull("confirm_code_length")) {
                transaction.confirmationCodeLength = SdkUtils.parseIntDigits(resultJSON.getString("confirm_code_length"));
            }

            if (resultJSON.has("confirm_type") && !resultJSON.isNull("confirm_type")) {
                String confirmType = resultJSON.getString("confirm_type");
                // Only "PUSH", in any letter case such as "push", gives Online; every other
                // string, including "", gives Offline. An absent key leaves typeConfirmation
                // unset.
                transaction.typeConfirmation = confirmType.equalsIgnoreCase("PUSH")
                        ? PCTransaction.PCTypeConfirmation.Online
                        : PCTransaction.PCTypeConfirmation.Offline;
            }

            if (resultJSON.has("confirm_code_length") && !resultJSON.isNull("confirm_code_length")) {
                transaction.confirmationCodeLength = SdkUtils.parseIntDigits(resultJSON.getString("confirm_code_length"));
            }

            if (resultJSON.has("extended_check") && !resultJSON.isNull("extended_check")) {
                transaction.extendedCheck = SdkUtils.parseBoolean(resultJSON.getString("extended_check"));
            }

            if (resultJSON.has("autosign_enabled") && !resultJSON.isNull("autosign_enabled")) {
                transaction.autosignEnabled = SdkUtils.parseBoolean(resultJSON.getString("autosign_enabled"));
            }

            if (resultJSON.has("text") && !resultJSON.isNull("text")) {
                transaction.transactionText = resultJSON.getString("text");

                if (resultJSON.has("text_render_type") && !resultJSON.isNull("text_render_type")) {
                    try {
                        // valueOf matches constant names exactly, including case; an unknown name
                        // throws and the catch falls back to raw instead of failing the whole
                        // parse.
                        transaction.textRenderType = PCRenderType.valueOf(resultJSON.getString("text_render_type"));
                    } catch (Exception e) {
                        PcLogger.error(logTag, "Unknown render type of transaction text", e);
                        transaction.textRenderType = PCRenderType.raw;
                    }
                } else {
                    // Text without a render type is rendered raw; if the text key itself is
                    // missing, textRenderType is not set at all.
                    transaction.textRenderType = PCRenderType.raw;
                }
            }

            if (resultJSON.has("snippet_text") && !resultJSON.isNull("snippet_text")) {
                transaction.snippet = resultJSON.getString("snippet_text");

                if (resultJSON.has("snippet_render_type") && !resultJSON.isNull("snippet_render_type")) {
                    try {
                        transaction.snippetRenderType = PCRenderType.valueOf(resultJSON.getString("snippet_render_type"));
                    } catch (Exception e) {
                        PcLogger.error(logTag, "Unknown render type of snippet", e);
                        transaction.snippetRenderType = PCRenderType.raw;
                    }
                } else {
                    // As with the text, snippetRenderType is set only when a snippet is present.
                    transaction.snippetRenderType = PCRenderType.raw;
                }
            }

            if (resultJSON.has("paycontrol_transaction_version") && !resultJSON.isNull("paycontrol_transaction_version")) {
                transaction.transactionVersion = resultJSON.getString("paycontrol_transaction_version");
            }

            // Checked after paycontrol_transaction_version, so when both keys are present the
            // pc_transaction_version value wins.
            if (resultJSON.has("pc_transaction_version") && !resultJSON.isNull("pc_transaction_version")) {
                transaction.transactionVersion = resultJSON.getString("pc_transaction_version");
            }

            if (resultJSON.has("system_id") && !resultJSON.isNull("system_id")) {
                transaction.systemId = resultJSON.getString("system_id");
            }

            if (resultJSON.has("user_id") && !resultJSON.isNull("user_id")) {
                transaction.userId = resultJSON.getString("user_id");
            }

            if (resultJSON.has("transaction_id") && !resultJSON.isNull("transaction_id")) {
                transaction.transactionId = resultJSON.getString("transaction_id");
            }

            if (resultJSON.has("app_extra") && !resultJSON.isNull("app_extra")) {
                transaction.appExtra = resultJSON.getString("app_extra");
            }

            // The data type comes from the binary reference and the text; this parser sets no
            // binary reference, so the type is Text.
            transaction.dataType = SdkUtils.resolveStringDataType(transaction.binaryReference, transaction.transactionText);
            return transaction;

        } catch (Exception e) {
            // Any exception thrown while reading or converting a field discards the partial
            // transaction.
            PcLogger.error(logTag, "Caught exception while parsing transaction", e);
            return null;
        }
    }
}
