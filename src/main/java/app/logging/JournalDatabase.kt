/*
 * Stores log entries as timestamped text rows in a local SQLite table and hands them out in
 * insertion order, in batches of up to 100. The database opens lazily on first use, and each open
 * drops rows older than fourteen days. Callers insert entries and read a batch. After handling a
 * batch, they delete every row up to its lastId, so the next read starts after that batch.
 */
package app.logging

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import java.util.Calendar

internal object JournalDatabase {
    /**
     * Opened once, on the first call to any method here, with the context that
     * OzLivenessSDK.requireContext returns. Opening runs the age-based cleanup in onOpen.
     */
    private val database by lazy {
        val applicationContext = OzLivenessSDK.requireContext
        JournalOpenHelper(applicationContext).writableDatabase
    }

    /**
     * Removes every row whose rowid is at most lastId. Batches are read in ascending rowid order,
     * so this covers the rows of a batch returned earlier by readBatch.
     */
    fun deleteUpTo(lastId: Long) {
        database.delete(
            JournalOpenHelper.TABLE_NAME,
            "${JournalOpenHelper.ROWID} <= ?",
            arrayOf(lastId.toString())
        )
    }

    fun insertEntry(timestamp: Long, entry: String) {
        database.insert(
            JournalOpenHelper.TABLE_NAME,
            null,
            ContentValues().apply {
                put(JournalOpenHelper.COL_TIMESTAMP, timestamp)
                put(JournalOpenHelper.COL_ENTRY, entry)
            }
        )
    }

    fun readBatch(): JournalBatch {
        // One row more than a batch holds is fetched to tell whether more rows are pending.
        val entriesWithIds = database.query(
            JournalOpenHelper.TABLE_NAME,
            arrayOf(JournalOpenHelper.ROWID, JournalOpenHelper.COL_ENTRY),
            null,
            null,
            null,
            null,
            JournalOpenHelper.ROWID_ASC,
            "101"
        )?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }
                .map { it.getLong(0) to it.getString(1)!! }
                .toList()
        } ?: emptyList()

        // With 101 rows fetched, hasMore is true and only the first 100 are returned. lastId is
        // the rowid of the last returned row, or -1 when the table is empty.
        val hasMore = entriesWithIds.size > 100
        val lastId = entriesWithIds.asSequence().take(100).lastOrNull()?.first ?: -1L
        val entries = entriesWithIds.asSequence().take(100).map { it.second }.toList()

        return JournalBatch(entries, lastId, hasMore)
    }

    class JournalOpenHelper(context: Context) : SQLiteOpenHelper(context, "oz-persist", null, 1) {
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

        override fun onCreate(db: SQLiteDatabase) {
            // No key column is declared, so rows are addressed through SQLite's implicit rowid.
            db.execSQL("CREATE TABLE $TABLE_NAME ($COL_TIMESTAMP $TYPE_LONG NOT NULL, $COL_ENTRY $TYPE_TEXT NOT NULL)")
        }

        override fun onOpen(db: SQLiteDatabase) {
            db.delete(
                TABLE_NAME,
                "$COL_TIMESTAMP < ?",
                arrayOf(
                    Calendar.getInstance()
                        .apply { add(Calendar.DAY_OF_YEAR, -14) }
                        .timeInMillis
                        .toString()
                )
            )
        }

        companion object {
            const val TABLE_NAME = "journal"
            const val COL_TIMESTAMP = "timestamp"
            const val COL_ENTRY = "entry"
            const val ROWID = "rowid"
            const val ROWID_ASC = "$ROWID ASC"
            const val TYPE_LONG = "INTEGER"
            const val TYPE_TEXT = "TEXT"
        }
    }

    class JournalBatch(val entries: List<String>, val lastId: Long, val hasMore: Boolean)
}
