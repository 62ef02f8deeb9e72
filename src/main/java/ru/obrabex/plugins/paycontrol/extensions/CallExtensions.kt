/*
 * Reads the call's transactionListForAction JSON array, in order, into TransactionInfo objects.
 * Each entry must have a transactionId; a file entry that is missing or unreadable becomes null.
 */
package ru.obrabex.plugins.paycontrol.extensions

import com.getcapacitor.PluginCall
import ru.obrabex.plugins.paycontrol.models.TransactionInfo

fun PluginCall.getTransactionListForAction(): MutableList<TransactionInfo> {
    val transactionList: MutableList<TransactionInfo> = mutableListOf()
    val transactionListForAction = getArray("transactionListForAction")
    // count is the last index, so an empty array gives the range 0..-1 and the loop does not run.
    val count = transactionListForAction.length() - 1
    for (index in 0..count) {
        val obj = transactionListForAction.getJSONObject(index)
        val transactionId = obj.getString("transactionId")
        val file = runCatching { obj.getString("file") }.getOrNull()
        transactionList.add(TransactionInfo(transactionId, file ))
    }
    return transactionList
}
