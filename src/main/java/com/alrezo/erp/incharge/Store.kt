/*
 * Keeps JSON records in one local SQLite table, each row keyed by a string id, with the body
 * passed through Vault.encrypt on write and Vault.decrypt on read. All record methods are
 * synchronized on the Store instance. Keys are grouped by string prefixes, so list and hasPending
 * scan by prefix.
 */
package com.alrezo.erp.incharge

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

class Store(context: Context) : SQLiteOpenHelper(context, "incharge-private.db", null, 1), RecordStore {
    companion object {
        /**
         * Builds the key prefix for one owner; an auth object with owner "t1" gives "t1:".
         */
        @JvmStatic
        fun owner(auth: JSONObject) = "${auth.optString("owner")}:"
    }

    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE private_values (id TEXT PRIMARY KEY, body TEXT NOT NULL)")
    /**
     * Raising the database version without migration code makes opening fail instead of dropping
     * stored records.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = throw IllegalStateException("Explicit non-destructive migration required")

    @Synchronized override fun get(key: String): JSONObject? = readableDatabase.query("private_values", arrayOf("body"), "id=?", arrayOf(key), null, null, null).use { cursor ->
        if (cursor.moveToFirst()) JSONObject(Vault.decrypt(cursor.getString(0))) else null
    }

    @Synchronized override fun put(key: String, value: JSONObject) {
        val row = ContentValues().apply {
            put("id", key)
            put("body", Vault.encrypt(value.toString()))
        }
        // CONFLICT_REPLACE makes a second put with the same key overwrite the row; -1 means the
        // insert failed.
        if (writableDatabase.insertWithOnConflict("private_values", null, row, SQLiteDatabase.CONFLICT_REPLACE) == -1L) throw IllegalStateException("Private record could not be saved")
    }

    @Synchronized override fun remove(key: String) { writableDatabase.delete("private_values", "id=?", arrayOf(key)) }

    @Synchronized override fun list(prefix: String): JSONArray {
        val rows = JSONArray()
        // Matches ids that start with the prefix, and the rows come back sorted by id.
        readableDatabase.query("private_values", arrayOf("body"), "id LIKE ?", arrayOf("$prefix%"), null, null, "id").use { cursor ->
            while (cursor.moveToNext()) rows.put(JSONObject(Vault.decrypt(cursor.getString(0))))
        }
        return rows
    }

    @Synchronized fun hasPending(prefix: String): Boolean {
        val rows = list("${prefix}outbox:")
        // A record counts as pending unless its state is exactly "synced", so one with no state
        // field counts too; an empty outbox gives false.
        return (0 until rows.length()).any { rows.getJSONObject(it).optString("state") != "synced" }
    }
}
