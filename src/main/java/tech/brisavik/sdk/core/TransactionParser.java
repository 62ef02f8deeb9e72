package tech.brisavik.sdk.core;

/**
 * Common contract for turning transaction data in one format into a PCTransaction; callers must
 * check for a null result.
 */
interface TransactionParser {
    /**
     * Parses the transaction data from the format that the implementation supports.
     *
     * @param decodedContent a string which contains transaction data in the format the implementation supports
     * @return PCTransaction object that is filled by the transaction data containing in the input string; null if parsing is failed.
     */
    PCTransaction parse(String decodedContent);
}
