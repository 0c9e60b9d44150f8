/*
 * Records in a private SQLite table which names have already been synced under each pair key.
 * names loads the whole set for one pair in a single query, and remember adds one row. The
 * composite primary key with INSERT OR IGNORE makes a repeated name a no-op.
 */
package net.renvezo.galleryonedrive

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Names already synced for each pair. */
internal class SyncHistory(context: Context) :
    SQLiteOpenHelper(context, "album-sync.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE synced (pair TEXT NOT NULL, name TEXT NOT NULL, " +
                "PRIMARY KEY(pair, name))"
        )
    }

    fun names(pair: String) = readableDatabase.rawQuery(
        "SELECT name FROM synced WHERE pair = ?", arrayOf(pair)
    ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    fun remember(pair: String, name: String) {
        writableDatabase.execSQL(
            "INSERT OR IGNORE INTO synced (pair, name) VALUES (?, ?)", arrayOf(pair, name)
        )
    }

    /**
     * Only schema version 1 exists, so there is nothing to migrate here.
     */
    override fun onUpgrade(db: SQLiteDatabase, before: Int, after: Int) = Unit
}
