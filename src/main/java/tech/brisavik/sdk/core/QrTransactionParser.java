/*
 * Parses a newline-separated QR payload into a PCTransaction. The content is split into at most
 * seven pieces: pieces 1 to 5 fill the system, user and transaction ids, the confirmation type and
 * the code length, and the last piece becomes the transaction text. Piece 0 is ignored, and any
 * exception gives null.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.PCRenderType;

class QrTransactionParser implements TransactionParser {

    @Override
    public PCTransaction parse(String decodedContent) {
        if (decodedContent == null || decodedContent.isEmpty()) {
            return null;
        }
        try {
            PCTransaction imported = new PCTransaction();
            // The limit of 7 keeps everything after the sixth newline in the last element, so a
            // multi-line text stays whole.
            String[] lines = decodedContent.split("\n", 7);

            for (int i = 0; i < lines.length; i++) {
                switch (i) {
                    case 1:
                        imported.systemId = lines[i].trim();
                        break;
                    case 2:
                        imported.userId = lines[i].trim();
                        break;
                    case 3:
                        imported.transactionId = lines[i].trim();
                        break;
                    case 4:
                        int confType = SdkUtils.parseIntDigits(lines[i].trim()) - 1;
                        // The value is shifted down by one: "1" gives 0 and selects the first
                        // PCTypeConfirmation constant, while any other value, e.g. "2" giving 1,
                        // selects the second.
                        imported.typeConfirmation = PCTransaction.PCTypeConfirmation.values()[confType == 0 ? 0 : 1];
                        break;
                    case 5:
                        imported.confirmationCodeLength = SdkUtils.parseIntDigits(lines[i].trim());
                        break;
                }
            }

            imported.dataType = PCTransaction.TransactionDataType.Text;
            imported.textRenderType = PCRenderType.raw;
            // The last element is taken even when there are fewer than seven pieces, so in a
            // six-piece payload the code-length line also becomes the text.
            imported.transactionText = lines[lines.length - 1];
            return imported;

        } catch (Exception e) {
            PcLogger.error("PCTransactionImportFromQRValue", "Caught exception while parsing transaction", e);
            return null;
        }
    }
}
