/*
 * Caches a remote gallery folder tree in SQLite and serves it as albums, dated items and scan
 * progress. refresh lists the root and its subfolders page by page, up to four folders at a time
 * in parallel. Listed files and folders are staged in pending, with a resumable checkpoint kept in
 * scan_folders and state. applyPending later copies staged rows into folders and entries. Read
 * methods join entries with active folders, drop albums excluded in preferences, and map folder
 * row ids into the cloud album id range.
 */
package net.renvezo.galleryonedrive

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

// Bounds of the album id range used for cloud albums.
const val FIRST_CLOUD_ALBUM_ID = 1_987_340_902
/**
 * Folder row id n maps to album id FIRST_CLOUD_ALBUM_ID - 1 + n, so row 1 becomes 1_987_340_902.
 * saveFolder throws once an inserted row would map past this bound.
 */
const val LAST_CLOUD_ALBUM_ID = 1_999_999_999

/**
 * Opens the named database file at schema version 4. Passing another name gives a separate
 * catalog.
 */
class CloudCatalog(
    private val context: Context,
    name: String = "cloud-catalog.db",
) : SQLiteOpenHelper(context, name, null, 4) {

    /**
     * One fetched page for a queued folder. skipped marks a subfolder whose listing failed with
     * 403 or 404; stagePage stores that folder as done=2.
     */
    internal data class FolderPage(val parent: String, val page: GalleryPage, val skipped: Boolean)

    /**
     * The base tables must exist before addFolderSchema runs, because it alters entries and
     * pending.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE entries (file_id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id TEXT NOT NULL UNIQUE, " +
                "name TEXT NOT NULL, mime TEXT NOT NULL, size INTEGER NOT NULL, taken_ms INTEGER NOT NULL, " +
                "revision TEXT NOT NULL)",
        )
        db.execSQL("CREATE INDEX entries_date ON entries(taken_ms DESC)")
        /**
         * Staging table filled during a scan. A nonzero deleted value makes applyPending remove
         * the matching entry; stagePage always writes 0.
         */
        db.execSQL(
            "CREATE TABLE pending (remote_id TEXT PRIMARY KEY, name TEXT, mime TEXT, " +
                "size INTEGER, taken_ms INTEGER, revision TEXT, deleted INTEGER NOT NULL)",
        )
        /**
         * Key/value store for root_id, root_name, scope_state, scan_cursor and scan_partial.
         */
        db.execSQL("CREATE TABLE state (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        addFolderSchema(db)
        createScanQueue(db)
    }

    /**
     * Upgrades from 3 keep the cache and only restart a running scan. Upgrades from 1 or 2 rebuild
     * the missing schema and empty every table, so the next refresh scans from scratch.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any other version pair, such as a downgrade, throws IllegalStateException and the open
        // fails.
        check(oldVersion in 1..3 && newVersion == 4)
        if (oldVersion == 3) {
            db.execSQL("ALTER TABLE scan_folders ADD COLUMN expected_count INTEGER")
            db.execSQL("ALTER TABLE scan_folders ADD COLUMN listed_count INTEGER NOT NULL DEFAULT 0")
            val active = db.rawQuery("SELECT 1 FROM state WHERE key='scan_cursor'", null).use { it.moveToFirst() }
            if (active) {
                // An in-progress v3 scan has no per-folder counts; restart it.
                db.delete("state", "key IN ('scan_cursor','scan_partial')", null)
                db.delete("scan_folders", null, null)
                db.delete("pending", null, null)
            }
            return
        }
        // Version 1 lacks the folder table and the parent and stable id columns; version 2 lacks
        // only the scan queue.
        if (oldVersion == 1) addFolderSchema(db)
        createScanQueue(db)
        db.delete("entries", null, null)
        db.delete("pending", null, null)
        db.delete("folders", null, null)
        // Clearing state also drops root_id and scan_cursor, which forces refresh to start a new
        // scan.
        db.delete("state", null, null)
    }

    /**
     * done is 0 while pages remain, 1 once fully listed, and 2 when skipped. expected_count takes
     * the folder's child count, and listed_count adds up the listed counts of its pages.
     */
    private fun createScanQueue(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE scan_folders (
                remote_id TEXT PRIMARY KEY, next_page TEXT, done INTEGER NOT NULL DEFAULT 0,
                expected_count INTEGER, listed_count INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
    }

    /**
     * folders.id comes from AUTOINCREMENT and becomes the album number. entries_folder_date
     * matches the per-album join with the taken_ms, remote_id ordering.
     */
    private fun addFolderSchema(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE folders (id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id TEXT NOT NULL UNIQUE, " +
                "name TEXT NOT NULL, parent_id TEXT, active INTEGER NOT NULL)",
        )
        db.execSQL("ALTER TABLE entries ADD COLUMN parent_id TEXT")
        db.execSQL("ALTER TABLE entries ADD COLUMN stable_id INTEGER")
        db.execSQL("ALTER TABLE pending ADD COLUMN parent_id TEXT")
        db.execSQL("ALTER TABLE pending ADD COLUMN folder INTEGER NOT NULL DEFAULT 0")
        db.execSQL("CREATE INDEX entries_folder_date ON entries(parent_id,taken_ms DESC,remote_id DESC)")
        db.execSQL("CREATE INDEX entries_stable_id ON entries(stable_id)")
    }

    /**
     * Starts a new scan when no scan_cursor is stored; otherwise it resumes from scan_folders.
     * Each batch fetches outside any transaction, then stages and maybe publishes inside one. A
     * stop or failure between batches therefore leaves a consistent checkpoint for the next call.
     */
    @Throws(IOException::class)
    internal fun refresh(graph: OneDriveGraph, shouldStop: () -> Boolean = { false }) {
        // LOCK lives in the companion, so refreshes on any instance in the process never
        // interleave.
        synchronized(LOCK) {
            val db = writableDatabase
            if (!scanning()) {
                val folder = graph.galleryFolder()
                if (shouldStop()) throw IOException("Catalog refresh stopped")
                // clear wipes all tables first. Only the missing marker then remains for progress
                // to report as folderMissing.
                if (folder == null) {
                    clear()
                    putState("scope_state", "missing")
                    context.contentResolver.notifyChange(CloudCatalogProvider.ITEMS, null)
                    return
                }
                db.beginTransaction()
                try {
                    // When the root is unchanged, the old entries stay visible until the new scan
                    // publishes over them.
                    if (state("root_id") != folder.id) {
                        db.delete("entries", null, null)
                        // A different root: drop cached entries and deactivate its folders.
                        db.execSQL("UPDATE folders SET active=0")
                    }
                    // Drops the queue and staged rows left by any abandoned scan.
                    db.delete("scan_folders", null, null)
                    db.delete("pending", null, null)
                    putState("root_id", folder.id)
                    putState("root_name", folder.name)
                    // Marks whether the scan started without any cached media.
                    putState("scan_partial", if (db.rawQuery("SELECT 1 FROM entries LIMIT 1", null).use { it.moveToFirst() }) "0" else "1")
                    // scanning only tests whether this key exists.
                    putState("scan_cursor", folder.id)
                    queueFolder(db, folder.id, folder.childCount)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                context.contentResolver.notifyChange(CloudCatalogProvider.ITEMS, null)
            }

            // The root is rebuilt from state, so a resumed scan needs no root lookup. checkNotNull
            // throws if those keys are absent.
            val root = GalleryFolder(
                checkNotNull(state("root_id")),
                checkNotNull(state("root_name")),
            )
            // True when the scan began with no cached entries.
            val empty = state("scan_partial") == "1"
            // Each batch takes up to four folders, so one call handles at most 40,000 folder pages
            // before giving up.
            repeat(10_000) { batch ->
                if (shouldStop()) throw IOException("Catalog refresh stopped")
                // This runs only while the scan is incomplete. An unfinished checkpoint with no
                // pending folder therefore throws instead of looping.
                val folders = nextFolders(db)
                check(folders.isNotEmpty()) { "Folder scan checkpoint is empty" }
                // The locked thread blocks here while pages load on the IO dispatcher. awaitAll
                // rethrows the first failure, which aborts the batch before anything is staged.
                val pages = runBlocking {
                    folders.map { (parent, cursor) ->
                        async(Dispatchers.IO) {
                            try {
                                FolderPage(parent, graph.galleryChildren(parent, cursor), false)
                            } catch (e: GraphError) {
                                // An inaccessible or removed subfolder is marked skipped instead of failing the scan.
                                if (parent == root.id || (e.status != 403 && e.status != 404)) throw e
                                FolderPage(parent, GalleryPage(emptyList(), null), true)
                            }
                        }
                    }.awaitAll()
                }
                // Checked again after the network calls, so a stop requested during fetching
                // stages nothing.
                if (shouldStop()) throw IOException("Catalog refresh stopped")
                db.beginTransaction()
                val complete: Boolean
                val publish: Boolean
                try {
                    pages.forEach { stagePage(db, it) }
                    // This is computed after staging, because the pages just staged can queue new
                    // subfolders and mark folders done.
                    complete = nextFolders(db).isEmpty()
                    // With a previous cache, publish only the complete scan; a fresh catalog every other batch.
                    publish = complete || (empty && batch % 2 == 0)
                    // replaceAll is true only on the final publish of a scan that began with
                    // cached media. Entries are then wiped and rebuilt, so items gone from the
                    // remote disappear. A fresh catalog publishes on batches 0, 2, 4 and so on
                    // without wiping.
                    if (publish) applyPending(db, complete && !empty, root, complete)
                    if (complete) {
                        putState("scope_state", "ready")
                        // Removing the checkpoint makes scanning() false and ends the scan.
                        db.delete("state", "key IN ('scan_cursor','scan_partial')", null)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                // Observers are notified on every publish, and at least every other batch even
                // when nothing was published, so progress stays current.
                if (publish || batch % 2 == 0) {
                    context.contentResolver.notifyChange(CloudCatalogProvider.ITEMS, null)
                }
                if (complete) return
            }
            throw IOException("Samsung Gallery scan has too many pages")
        }
    }

    /**
     * CONFLICT_IGNORE keeps the saved cursor and counts of a folder that is already queued.
     * expected may be null.
     */
    private fun queueFolder(db: SQLiteDatabase, id: String, expected: Int?) {
        val row = ContentValues()
        row.put("remote_id", id)
        row.put("expected_count", expected)
        db.insertWithOnConflict("scan_folders", null, row, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Returns at most four unfinished folders in queue order. A null cursor means the folder's
     * first page.
     */
    private fun nextFolders(db: SQLiteDatabase): List<Pair<String, String?>> = db.rawQuery(
        "SELECT remote_id,next_page FROM scan_folders WHERE done=0 ORDER BY rowid LIMIT 4",
        null,
    ).use { rows -> buildList { while (rows.moveToNext()) add(rows.getString(0) to rows.getString(1)) } }

    private fun stagePage(db: SQLiteDatabase, result: FolderPage) {
        val (parent, page, skipped) = result
        page.items.forEach {
            // Skip files without a MIME type or a size.
            if (!it.folder && (it.mime == null || it.size < 0)) return@forEach
            val row = ContentValues()
             row.put("remote_id", it.id)
            row.put("name", it.name)
            row.put("mime", it.mime)
            row.put("size", it.size)
            // A blank or missing taken time falls back to modified. Unparsable text becomes 0.
            row.put("taken_ms", parseTime(it.taken?.takeIf(String::isNotBlank) ?: it.modified))
            row.put("revision", it.revision)
            row.put("parent_id", parent)
            row.put("folder", if (it.folder) 1 else 0)
            row.put("deleted", 0)
            // REPLACE lets a re-listed item overwrite its staged row. The check throws on a failed
            // insert, which rolls back the whole batch.
            check(db.insertWithOnConflict("pending", null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
            // Subfolders join the end of the queue, so folders are listed roughly level by level.
            if (it.folder) queueFolder(db, it.id, it.childCount)
        }
        val progress = ContentValues()
        progress.put("next_page", page.next)
        // When pages remain, done stays 0 and next_page holds the cursor for the following batch.
        progress.put("done", if (skipped) 2 else if (page.next == null) 1 else 0)
        db.update("scan_folders", progress, "remote_id=?", arrayOf(parent))
        db.execSQL(
            "UPDATE scan_folders SET listed_count=listed_count+? WHERE remote_id=?",
            arrayOf(page.listedCount, parent),
        )
    }

    /**
     * Folders are saved before entries so that each entry's parent is active when the batch is
     * read.
     */
    private fun applyPending(db: SQLiteDatabase, replaceAll: Boolean, root: GalleryFolder, complete: Boolean) {
        if (replaceAll) {
            db.delete("entries", null, null)
            db.execSQL("UPDATE folders SET active=0")
        }
        db.rawQuery("SELECT remote_id,name,parent_id FROM pending WHERE folder=1 AND remote_id<>?", arrayOf(root.id)).use { rows ->
            while (rows.moveToNext()) saveFolder(db, rows.getString(0), rows.getString(1), rows.getString(2))
        }
        // This runs after the staged folders are saved. Skipped subfolders that saveFolder just
        // activated are turned off again.
        db.execSQL("UPDATE folders SET active=0 WHERE remote_id IN (SELECT remote_id FROM scan_folders WHERE done=2)")
        // Keep the root folder active.
        saveFolder(db, root.id, root.name, null)
        db.rawQuery(
            "SELECT remote_id,name,mime,size,taken_ms,revision,deleted,parent_id FROM pending WHERE folder=0",
            null,
        ).use { rows ->
            while (rows.moveToNext()) {
                val id = rows.getString(0)
                // A deleted flag removes the entry and skips the upsert.
                if (rows.getInt(6) != 0) {
                    db.delete("entries", "remote_id=?", arrayOf(id))
                    continue
                }
                val row = ContentValues()
                row.put("name", rows.getString(1))
                row.put("mime", rows.getString(2))
                row.put("size", rows.getLong(3))
                row.put("taken_ms", rows.getLong(4))
                row.put("revision", rows.getString(5))
                // A null staged parent leaves the entry's existing parent_id unchanged.
                if (!rows.isNull(7)) row.put("parent_id", rows.getString(7))
                row.put("stable_id", stableId(id))
                // Update first, then insert only when no row matched. An existing entry therefore
                // keeps its file_id.
                if (db.update("entries", row, "remote_id=?", arrayOf(id)) == 0) {
                    row.put("remote_id", id)
                    db.insertOrThrow("entries", null, row)
                }
            }
        }

        if (complete) {
            // Deactivate folders no longer reachable from the root through active folders.
            db.execSQL(
                """
                WITH RECURSIVE reachable(remote_id) AS (
                    SELECT ?
                    UNION
                    SELECT f.remote_id FROM folders f JOIN reachable r ON f.parent_id=r.remote_id WHERE f.active=1
                )
                UPDATE folders SET active=0 WHERE active=1 AND remote_id NOT IN (SELECT remote_id FROM reachable)
                """.trimIndent(),
                arrayOf(root.id),
            )
        }
        // Emptying pending means the next publish applies only rows staged after this one.
        db.delete("pending", null, null)
    }

    /**
     * A blank name never overwrites a stored name, and a new folder with a blank name is not
     * inserted. A null parent keeps the stored parent.
     */
    private fun saveFolder(db: SQLiteDatabase, id: String, name: String, parent: String?) {
        val row = ContentValues()
        if (name.isNotBlank()) row.put("name", name)
        parent?.let { row.put("parent_id", it) }
        row.put("active", 1)
        if (db.update("folders", row, "remote_id=?", arrayOf(id)) == 0) {
            if (name.isBlank()) return
            row.put("remote_id", id)
            // insertOrThrow returns the row id, which is mapped to an album id. Row 12_659_098
            // maps to 1_999_999_999; row 12_659_099 fails the check.
            check(db.insertOrThrow("folders", null, row) + (FIRST_CLOUD_ALBUM_ID - 1L) <= LAST_CLOUD_ALBUM_ID)
        }
    }

    /**
     * Returns one album per active folder that has entries, with its newest entry as the cover.
     * excludedFilter starts with " AND", so "WHERE 1=1" gives it a clause to attach to. Albums
     * sort by name case-insensitively, with the row id breaking ties.
     */
    fun albums(includeExcluded: Boolean = false): List<CatalogAlbum> = readableDatabase.rawQuery(
        """
        SELECT $ITEM_COLUMNS, totals.media_count
        FROM (SELECT parent_id, count(*) AS media_count FROM entries GROUP BY parent_id) totals
        JOIN folders f ON f.remote_id=totals.parent_id AND f.active=1
        JOIN entries e ON e.remote_id=(
            SELECT remote_id FROM entries WHERE parent_id=f.remote_id
            ORDER BY taken_ms DESC,remote_id DESC LIMIT 1
        )
        ${if (includeExcluded) "" else "WHERE 1=1 ${excludedFilter()}"}
        ORDER BY f.name COLLATE NOCASE, f.id
    """.trimIndent(),
        null,
    ).use { rows ->
        buildList {
            while (rows.moveToNext()) {
                val item = readItem(rows)
                // Column 9 is media_count, which follows the nine ITEM_COLUMNS.
                add(CatalogAlbum(item.albumId, checkNotNull(item.albumName), rows.getInt(9), item))
            }
        }
    }

    /**
     * Pages visible items newest first. The limit is clamped to 1..1000 and the offset to at least
     * 0, so limit 5000 with offset -3 reads 1000 rows from 0. The exclusion list goes into the
     * join's ON clause, and albumFilter adds the WHERE.
     */
    fun items(limit: Int = 1_000, offset: Int = 0, albumId: Int? = null): List<CatalogItem> = readableDatabase.rawQuery(
        "SELECT $ITEM_COLUMNS $visibleJoin ${albumFilter(albumId)} $ORDER LIMIT ? OFFSET ?",
        albumArgs(albumId) + arrayOf(limit.coerceIn(1, 1_000).toString(), offset.coerceAtLeast(0).toString()),
    ).use { rows -> buildList { while (rows.moveToNext()) add(readItem(rows)) } }

    /**
     * Returns every visible item in display order without paging. The list is presized from the
     * cursor count.
     */
    fun datedIds(albumId: Int? = null): List<DatedId> = readableDatabase.rawQuery(
        "SELECT e.stable_id,e.taken_ms $visibleJoin ${albumFilter(albumId)} $ORDER",
        albumArgs(albumId),
    ).use { rows ->
        buildList(rows.count) { while (rows.moveToNext()) add(DatedId(rows.getLong(0), rows.getLong(1))) }
    }

    fun count(albumId: Int? = null): Int = readableDatabase.rawQuery(
        "SELECT count(*) $visibleJoin ${albumFilter(albumId)}",
        albumArgs(albumId),
    ).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Groups items by local calendar date of taken_ms, newest day first. A null day falls back to
     * "1970-01-01".
     */
    fun days(albumId: Int? = null): List<CatalogDay> = readableDatabase.rawQuery(
        """
            SELECT date(taken_ms/1000,'unixepoch','localtime') AS day, max(taken_ms), count(*)
            $visibleJoin ${albumFilter(albumId)} GROUP BY day ORDER BY max(taken_ms) DESC
        """.trimIndent(),
        albumArgs(albumId),
    ).use { rows -> buildList { while (rows.moveToNext()) add(CatalogDay(rows.getString(0) ?: "1970-01-01", rows.getLong(1), rows.getInt(2))) } }

    fun findByStableId(fileId: Long): CatalogItem? = findByStableIds(setOf(fileId)).firstOrNull()

    /**
     * Only visible items match; an entry in an inactive or excluded folder yields null.
     */
    fun findByRemoteId(remoteId: String): CatalogItem? = readableDatabase.rawQuery(
        "SELECT $ITEM_COLUMNS $visibleJoin WHERE e.remote_id=?",
        arrayOf(remoteId),
    ).use { if (it.moveToFirst()) readItem(it) else null }

    /**
     * Binds one placeholder per id. An empty set returns early and no query runs. Result order is
     * not specified, and ids not visible are absent.
     */
    fun findByStableIds(fileIds: Set<Long>): List<CatalogItem> {
        if (fileIds.isEmpty()) return emptyList()
        val placeholders = fileIds.joinToString(",") { "?" }
        return readableDatabase.rawQuery(
            "SELECT $ITEM_COLUMNS $visibleJoin WHERE e.stable_id IN ($placeholders)",
            fileIds.map(Long::toString).toTypedArray(),
        ).use { rows -> buildList { while (rows.moveToNext()) add(readItem(rows)) } }
    }

    /**
     * Column positions follow ITEM_COLUMNS. fileId is the stable id, not file_id. albumId shifts
     * the folder row id, so folder 3 becomes 1_987_340_904.
     */
    private fun readItem(rows: Cursor) = CatalogItem(
        fileId = rows.getLong(0),
        remoteId = rows.getString(1),
        name = rows.getString(2),
        mime = rows.getString(3),
        size = rows.getLong(4),
        takenMs = rows.getLong(5),
        revision = rows.getString(6),
        albumId = FIRST_CLOUD_ALBUM_ID - 1 + rows.getInt(7),
        albumName = rows.getString(8),
    )

    private fun albumFilter(albumId: Int?) = if (albumId == null) "" else "WHERE f.id=?"
    private val visibleJoin: String
        get() = JOIN + excludedFilter()
    /**
     * Reads preferences on every call and keeps only ids in the cloud range. These are mapped back
     * to folder row ids, so 1_987_340_902 becomes 1.
     */
    private fun excludedFilter(): String {
        val removed = BridgePreferences(context).excludedAlbums
            .filter { it in FIRST_CLOUD_ALBUM_ID..LAST_CLOUD_ALBUM_ID }
        if (removed.isEmpty()) return ""
        return " AND f.id NOT IN (" + removed.joinToString(",") { (it - (FIRST_CLOUD_ALBUM_ID - 1)).toString() } + ")"
    }
    /**
     * Inverse of the album id mapping, computed in Long and bound as text.
     */
    private fun albumArgs(albumId: Int?): Array<String> = if (albumId == null) emptyArray() else arrayOf((albumId - (FIRST_CLOUD_ALBUM_ID - 1L)).toString())

    fun scanning(): Boolean = state("scan_cursor") != null

    /**
     * Row counts come from the join over visible items, and every other column is an independent
     * subquery. itemsKnown takes, for an unfinished folder, the larger of listed and expected:
     * listed 200 and expected 500 counts 500. mediaFound adds staged media to active-folder
     * entries unless the scan began with a cache.
     */
    fun progress(): CatalogProgress = readableDatabase.rawQuery(
        """
        SELECT count(*), count(DISTINCT f.id),
            EXISTS(SELECT 1 FROM state WHERE key='scan_cursor'),
            EXISTS(SELECT 1 FROM state WHERE key='scope_state' AND value='ready'),
            EXISTS(SELECT 1 FROM state WHERE key='scope_state' AND value='missing'),
            (SELECT count(*) FROM scan_folders WHERE done<>0),
            (SELECT count(*) FROM scan_folders),
            (SELECT count(*) FROM scan_folders WHERE done=2),
            (SELECT coalesce(sum(listed_count),0) FROM scan_folders),
            (SELECT coalesce(sum(CASE WHEN done=0 THEN max(listed_count, coalesce(expected_count,0))
                ELSE listed_count END),0) FROM scan_folders),
            (SELECT count(*) FROM pending WHERE folder=0) +
                CASE WHEN EXISTS(SELECT 1 FROM state WHERE key='scan_partial' AND value='0')
                    THEN 0 ELSE (SELECT count(*) FROM entries e JOIN folders f ON f.remote_id=e.parent_id AND f.active=1) END
        $visibleJoin
    """.trimIndent(),
        null,
    ).use {
        // An aggregate query always yields exactly one row.
        it.moveToFirst()
        CatalogProgress(
            mediaCount = it.getInt(0),
            albumCount = it.getInt(1),
            scanning = it.getInt(2) == 1,
            ready = it.getInt(3) == 1,
            folderMissing = it.getInt(4) == 1,
            foldersDone = it.getInt(5),
            foldersFound = it.getInt(6),
            foldersSkipped = it.getInt(7),
            itemsRead = it.getLong(8),
            itemsKnown = it.getLong(9),
            mediaFound = it.getLong(10),
        )
    }

    /**
     * Drops only the checkpoint keys; the next refresh starts a new scan and clears the old queue
     * and staged rows.
     */
    fun resetCheckpoint() {
        writableDatabase.delete("state", "key IN ('scan_cursor','scan_partial')", null)
    }

    /**
     * All tables are emptied in one transaction. This method does not take LOCK itself; refresh
     * calls it while holding it.
     */
    fun clear() {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("entries", null, null)
            writableDatabase.delete("pending", null, null)
            writableDatabase.delete("folders", null, null)
            writableDatabase.delete("scan_folders", null, null)
            writableDatabase.delete("state", null, null)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    private fun state(key: String): String? = readableDatabase.rawQuery(
        "SELECT value FROM state WHERE key=?",
        arrayOf(key),
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Replaces any existing value for the key.
     */
    private fun putState(key: String, value: String) {
        val db = writableDatabase
        val row = ContentValues()
        row.put("key", key)
        row.put("value", value)
        db.insertWithOnConflict("state", null, row, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Accepts ISO-8601 instant text. Null or any other format is caught and becomes 0.
     */
    private fun parseTime(value: String?): Long = runCatching {
        Instant.parse(value).toEpochMilli()
    }.getOrDefault(0)

    companion object {
        // readItem reads these by index 0 to 8, so the order matters.
        private const val ITEM_COLUMNS = "e.stable_id,e.remote_id,e.name,e.mime,e.size,e.taken_ms,e.revision,f.id,f.name"
        // excludedFilter appends to this ON clause.
        private const val JOIN = "FROM entries e JOIN folders f ON f.remote_id=e.parent_id AND f.active=1"
        private const val ORDER = "ORDER BY e.taken_ms DESC,e.remote_id DESC"
        private val LOCK = Any()
        // Derives a non-negative 61-bit ID from the SHA-256 of the remote ID.
        private fun stableId(remoteId: String): Long {
            val hash = MessageDigest.getInstance("SHA-256").digest(remoteId.toByteArray())
            // Packs the first 8 hash bytes big-endian into a Long, then clears the top three bits.
            // The result lies in 0..2^61-1, so it is never negative.
            return hash.take(8).fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xff) } and 0x1fffffffffffffffL
        }
    }
}
