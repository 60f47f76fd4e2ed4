/*
 * Keeps pending error reports in a local SQLite table, one JSON text per row with a rising id.
 * Reports are inserted one at a time, read in batches of the oldest, and deleted by id after a
 * send. All three operations lock on the manager, so they never interleave.
 */
package com.skt.tid.common.repository

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.skt.tid.common.callback.DeleteLogsCallback
import com.skt.tid.common.data.ConvertData

/**
 * The error logs waiting to be sent, one JSON report a row, in the database "TidErrorLog".
 */
class ErrorLogManager(context: Context) : SQLiteOpenHelper(context.applicationContext, "TidErrorLog", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT keeps ids rising and never reuses them, so ordering by id gives insertion
        // order.
        db.execSQL("CREATE TABLE error_log (id INTEGER PRIMARY KEY AUTOINCREMENT, log TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Stores one report; gives the number of rows written (1, or 0 on failure). */
    @Synchronized
    fun insertErrorLog(json: String): Int {
        val values = ContentValues().apply { put("log", json) }
        // insert returns -1 on failure, which maps to 0.
        return writableDatabase.use { if (it.insert("error_log", null, values) == -1L) 0 else 1 }
    }

    /** The oldest stored reports (at most SELECT_LIMIT), or null when none is stored. */
    @Synchronized
    fun selectErrorLog(): ConvertData? {
        val ids = ArrayList<Long>()
        val logs = ArrayList<JsonObject>()
        readableDatabase.use { db ->
            db.query("error_log", arrayOf("id", "log"), null, null, null, null, "id", SELECT_LIMIT.toString()).use {
                while (it.moveToNext()) {
                    ids.add(it.getLong(0))
                    // Each stored text is parsed back to a JsonObject; a row that is not a JSON
                    // object makes this throw.
                    logs.add(JsonParser.parseString(it.getString(1)).asJsonObject)
                }
            }
        }
        // An empty table gives null, never an empty ConvertData.
        return if (ids.isEmpty()) null else ConvertData(ids, logs)
    }

    /** Deletes the given rows; the callback gets 1 when all of them (and at least one) were deleted. */
    fun deleteErrorLogsByList(ids: List<Long>, callback: DeleteLogsCallback) {
        var deleted = 0
        synchronized(this) {
            writableDatabase.use { db ->
                for (id in ids) {
                    // Deletes row by row and sums the counts; an id with no row adds 0.
                    deleted += db.delete("error_log", "id=?", arrayOf(id.toString()))
                }
            }
        }
        // For example, ids [3, 4] with only row 3 stored gives deleted = 1, not 2, so the result
        // is 0. An empty list also gives 0. The callback runs outside the lock.
        callback.onResult(if (ids.isNotEmpty() && deleted == ids.size) 1 else 0)
    }

    companion object {
        private const val SELECT_LIMIT = 50
    }
}
