/*
 * Turns a version 3 server answer into a PCTransaction marked for online confirmation, or returns
 * null for null or empty input or when an exception reaches the outer catch. The answer is first
 * narrowed by SdkUtils.parseNestedJson, and the resulting object is read in one of two layouts.
 * The nested layout has a transaction_data object that carries inline Base64 binary data. The flat
 * layout keeps the text under "text" and gives binary data only as a URL. The two layouts handle
 * unknown enum names differently, and the data type is resolved last from whichever binary source
 * was filled.
 */
package tech.brisavik.sdk.core;

import android.util.Base64;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCRenderType;

class TransactionApiV3Parser implements TransactionParser {

    @Override
    public PCTransaction parse(String transactionJsonString) {

        if (transactionJsonString == null || transactionJsonString.isEmpty()) {
            return null;
        }

        try {

            PCTransaction transaction = new PCTransaction();

            transaction.typeConfirmation = PCTransaction.PCTypeConfirmation.Online;
            // Every lookup below goes through this object. If parseNestedJson throws or returns
            // null, the resulting exception is caught at the end and the parse yields null.
            JSONObject transactionJSON = SdkUtils.parseNestedJson(transactionJsonString, "answer", "transaction_data");

            PcLogger.info("PCTransactionImportFromAPIv3Answer", "getTransactionData::result = " + transactionJSON);

            // A top-level length is read first, so a length inside transaction_data, if present,
            // overwrites it.
            if (transactionJSON.has("confirm_code_length") && !transactionJSON.isNull("confirm_code_length")) {
                transaction.confirmationCodeLength = SdkUtils.parseIntDigits(transactionJSON.getString("confirm_code_length"));
            }

            // A non-null transaction_data key alone selects the nested layout, and then only
            // confirm_code_length is read from this outer level.
            if (transactionJSON.has("transaction_data") && !transactionJSON.isNull("transaction_data")) {
                JSONObject transactionDataJSON = transactionJSON.getJSONObject("transaction_data");

                PcLogger.info("PCTransactionImportFromAPIv3Answer", "getTransactionData::transaction:: = " + transaction);

                if (transactionDataJSON.has("confirm_code_length") && !transactionDataJSON.isNull("confirm_code_length")) {
                    transaction.confirmationCodeLength = SdkUtils.parseIntDigits(transactionDataJSON.getString("confirm_code_length"));
                }

                if (transactionDataJSON.has("extended_check") && !transactionDataJSON.isNull("extended_check")) {
                    transaction.extendedCheck = SdkUtils.parseBoolean(transactionDataJSON.getString("extended_check"));
                }

                if (transactionDataJSON.has("autosign_enabled") && !transactionDataJSON.isNull("autosign_enabled")) {
                    transaction.autosignEnabled = SdkUtils.parseBoolean(transactionDataJSON.getString("autosign_enabled"));
                }

                if (transactionDataJSON.has("transaction_text") && !transactionDataJSON.isNull("transaction_text")) {
                    // Unlike the version 1 parser, this stores an empty text as well.
                    transaction.transactionText = transactionDataJSON.getString("transaction_text");

                    if (transactionDataJSON.has("text_render_type") && !transactionDataJSON.isNull("text_render_type")) {
                        try {
                            // valueOf needs the exact enum constant name; for example "raw" maps
                            // to PCRenderType.raw. An unknown or differently cased name falls back
                            // to raw instead of failing the parse.
                            transaction.textRenderType = PCRenderType.valueOf(transactionDataJSON.getString("text_render_type"));
                        } catch (Exception e) {
                            PcLogger.error("PCTransactionImportFromAPIv3Answer", "Unknown render type of transaction text", e);
                            transaction.textRenderType = PCRenderType.raw;
                        }
                    } else {
                        // Text without a render type defaults to raw. With no text at all,
                        // textRenderType keeps the value it had on the new PCTransaction.
                        transaction.textRenderType = PCRenderType.raw;
                    }
                }

                if (transactionDataJSON.has("snippet_text") && !transactionDataJSON.isNull("snippet_text")) {
                    transaction.snippet = transactionDataJSON.getString("snippet_text");

                    if (transactionDataJSON.has("snippet_render_type") && !transactionDataJSON.isNull("snippet_render_type")) {
                        try {
                            // This uses the same fallback as the text: a bad name is logged and
                            // raw is used.
                            transaction.snippetRenderType = PCRenderType.valueOf(transactionDataJSON.getString("snippet_render_type"));
                        } catch (Exception e) {
                            PcLogger.error("PCTransactionImportFromAPIv3Answer", "Unknown render type of snippet", e);
                            transaction.snippetRenderType = PCRenderType.raw;
                        }
                    } else {
                        transaction.snippetRenderType = PCRenderType.raw;
                    }
                }

                if (transactionDataJSON.has("binary_data") && !transactionDataJSON.isNull("binary_data")) {
                    String binaryData = transactionDataJSON.getString("binary_data");
                    if (!binaryData.isEmpty()) {
                        // A malformed Base64 string throws from decode and ends the whole parse
                        // with null.
                        transaction.appendBinaryData(Base64.decode(binaryData, Base64.DEFAULT));
                    }
                }

                if (transactionDataJSON.has("type") && !transactionDataJSON.isNull("type")) {
                    // In this layout an unknown type name is not caught locally. It reaches the
                    // outer catch and the whole parse returns null, whereas the flat layout below
                    // falls back to UNDEFINED.
                    transaction.type = PCTransaction.TransactionType.valueOf(transactionDataJSON.getString("type"));
                }

                if (transactionDataJSON.has("cms_authenticated_attributes") && !transactionDataJSON.isNull("cms_authenticated_attributes")) {
                    // The attributes are Base64-decoded immediately, so bad input here also yields
                    // a null transaction.
                    transaction.cmsAuthenticatedAttributes = Base64.decode(transactionDataJSON.getString("cms_authenticated_attributes"), Base64.DEFAULT);
                }

                if (transactionDataJSON.has("app_extra") && !transactionDataJSON.isNull("app_extra")) {
                    transaction.appExtra = transactionDataJSON.getString("app_extra");
                }
            } else {

                //На случай если транзакция пришла не в поле transaction_data
                if (transactionJSON.has("text") && !transactionJSON.isNull("text")) {
                    // The flat layout names the text key "text" rather than "transaction_text",
                    // and an empty string is stored as is.
                    transaction.transactionText = transactionJSON.getString("text");

                    if (transactionJSON.has("text_render_type") && !transactionJSON.isNull("text_render_type")) {
                        // Here valueOf is not wrapped, so an unknown render type name fails the
                        // whole parse with null, unlike the nested branch.
                        transaction.textRenderType = PCRenderType.valueOf(transactionJSON.getString("text_render_type"));
                    } else {
                        transaction.textRenderType = PCRenderType.raw;
                    }
                }

                if (transactionJSON.has("snippet_text") && !transactionJSON.isNull("snippet_text")) {
                    transaction.snippet = transactionJSON.getString("snippet_text");

                    if (transactionJSON.has("snippet_render_type") && !transactionJSON.isNull("snippet_render_type")) {
                        // As with the text in this layout, an unknown snippet render type name
                        // ends the parse with null.
                        transaction.snippetRenderType = PCRenderType.valueOf(transactionJSON.getString("snippet_render_type"));
                    } else {
                        transaction.snippetRenderType = PCRenderType.raw;
                    }
                }

                if (transactionJSON.has("binary_data_url") && !transactionJSON.isNull("binary_data_url")) {
                    // Only the URL is kept; nothing is fetched or appended in this branch.
                    transaction.binaryReference = transactionJSON.getString("binary_data_url");
                }

                if (transactionJSON.has("extended_check") && !transactionJSON.isNull("extended_check")) {
                    transaction.extendedCheck = SdkUtils.parseBoolean(transactionJSON.getString("extended_check"));
                }

                if (transactionJSON.has("autosign_enabled") && !transactionJSON.isNull("autosign_enabled")) {
                    transaction.autosignEnabled = SdkUtils.parseBoolean(transactionJSON.getString("autosign_enabled"));
                }

                if (transactionJSON.has("type") && !transactionJSON.isNull("type")) {
                    try {
                        // Unknown names are tolerated in the flat layout: the type becomes
                        // UNDEFINED with a warning and parsing continues.
                        transaction.type = PCTransaction.TransactionType.valueOf(transactionJSON.getString("type"));
                    } catch (Exception e) {
                        transaction.type = PCTransaction.TransactionType.UNDEFINED;
                        PcLogger.warn("PCTransactionImportFromAPIv3Answer", "Unknown transaction type", e);
                    }
                }

                if (transactionJSON.has("cms_authenticated_attributes") && !transactionJSON.isNull("cms_authenticated_attributes")) {
                    transaction.cmsAuthenticatedAttributes = Base64.decode(transactionJSON.getString("cms_authenticated_attributes"), Base64.DEFAULT);
                }

                if (transactionJSON.has("app_extra") && !transactionJSON.isNull("app_extra")) {
                    transaction.appExtra = transactionJSON.getString("app_extra");
                }
            }

            // The type is worked out from the binary data appended in the nested layout, or else
            // from binaryReference, which only the flat layout sets.
            transaction.dataType = transaction.storedBinaryFile != null
                    ? SdkUtils.resolveFileDataType(transaction.storedBinaryFile, transaction.transactionText)
                    : SdkUtils.resolveStringDataType(transaction.binaryReference, transaction.transactionText);
            return transaction;
        } catch (Exception e) {
            // Besides JSON errors, this catches the unwrapped valueOf and Base64 failures noted
            // above, and the partly filled transaction is discarded.
            PcLogger.error("PCTransactionImportFromAPIv3Answer", "Caught exception while parsing transaction", e);
            return null;
        }

    }

}
