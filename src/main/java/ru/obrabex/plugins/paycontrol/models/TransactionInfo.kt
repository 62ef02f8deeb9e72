/*
 * Pairs a transaction id with an optional Base64 file, which is decoded on demand into an
 * in-memory stream.
 */
package ru.obrabex.plugins.paycontrol.models

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.InputStream

data class TransactionInfo(val transactionId: String, val fileBase64: String?) {
    fun getFileInputStream(): InputStream? {
        return if (fileBase64 == null) {
            null
        } else {
            try {
                val fileBytes = Base64.decode(fileBase64, Base64.DEFAULT)
                ByteArrayInputStream(fileBytes)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
