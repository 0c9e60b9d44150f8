/*
 * Blends cloud catalog media, read from CloudCatalogProvider, into the gallery's local album and
 * file cursors. Catalog file ids are shifted up by FILE_BASE when they leave this object and
 * shifted back before catalog lookups, which lets isCloudFileId tell them from local ids. overlay
 * is the per-query entry point: by key and album ids it replaces the local cursor with cloud rows,
 * appends cloud rows to it, or returns it untouched. For album lists, matchAlbums decides which
 * cloud albums fold into a local album by name. albumOverlay appends the rest inside an
 * AlbumMergeCursor, which adds folded counts when they are read.
 */
package net.renvezo.galleryonedrive

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.MergeCursor
import android.net.Uri
import java.text.Normalizer
import java.util.Locale

object GalleryRows {
    // Offset added to catalog file ids so cloud ids never collide with local ones.
    private const val FILE_BASE = 4_000_000_000_000_000_000L
    // Stream uri prefix for cloud media, followed by the encoded remote id.
    private const val STREAM = "content://net.renvezo.galleryonedrive.stream/media/"

    /**
     * Column set served by fileRows; any fileValues entry not listed here, such as __data, is
     * dropped by toRow.
     */
    private val FILE_COLUMNS = arrayOf(
        "__absID", "__fileMediaId", "__mediaType", "__absPath", "__size",
        "__dateTaken", "__creationTime", "__dateModified", "__dateAdded",
        "__storageType", "__bucketID", "__albumID", "__albumName", "__count",
        "__mimeType", "__Title", "__displayName", "__width", "__height",
    )

    /**
     * Unshifts the ids and emits one row per item the catalog returns, in the catalog's result
     * order; ids it does not find produce no row.
     */
    fun fileRows(context: Context, ids: List<Long>): Cursor {
        val cursor = MatrixCursor(FILE_COLUMNS)
        for (item in find(context, ids.map { it - FILE_BASE })) {
            cursor.addRow(fileValues(item).toRow(FILE_COLUMNS))
        }
        return cursor
    }

    /**
     * Each catalog id of the album is shifted by FILE_BASE so callers can mix it with local ids; a
     * null query result yields an empty list.
     */
    fun allFileIds(context: Context, albumId: Int): ArrayList<Long> {
        val ids = ArrayList<Long>()
        context.contentResolver.query(
            CloudCatalogProvider.forAlbum(CloudCatalogProvider.IDS, albumId),
            arrayOf("file_id"),
            null,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0) + FILE_BASE)
            }
        }
        return ids
    }

    /**
     * Same query as allFileIds plus taken_ms, giving combineIds the dates it needs to interleave
     * cloud items with local ones.
     */
    fun allDatedIds(context: Context, albumId: Int): List<DatedId> =
        context.contentResolver.query(
            CloudCatalogProvider.forAlbum(CloudCatalogProvider.IDS, albumId),
            arrayOf("file_id", "taken_ms"),
            null,
            null,
            null,
        )?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(DatedId(cursor.getLong(0) + FILE_BASE, cursor.getLong(1)))
                }
            }
        } ?: emptyList()

    /**
     * Reads column 0 of every row from the start, whatever the current position, and restores that
     * position in finally so the caller's cursor state survives even a failed read.
     */
    fun readIds(cursor: Cursor): List<Long> {
        val position = cursor.position
        return try {
            val ids = ArrayList<Long>(cursor.count)
            cursor.moveToPosition(-1)
            while (cursor.moveToNext()) ids.add(cursor.getLong(0))
            ids
        } finally {
            cursor.moveToPosition(position)
        }
    }

    /**
     * Reads from the current position onward without rewinding or restoring it, so rows already
     * passed are missed; a missing __absID or __dateTaken column gives an empty map.
     */
    fun readDates(cursor: Cursor): Map<Long, Long> {
        val idIndex = cursor.getColumnIndex("__absID")
        val takenIndex = cursor.getColumnIndex("__dateTaken")
        if (idIndex < 0 || takenIndex < 0) return emptyMap()
        val dates = LinkedHashMap<Long, Long>()
        while (cursor.moveToNext()) {
            // Rows without a taken date are left out.
            if (cursor.isNull(takenIndex)) continue
            dates[cursor.getLong(idIndex)] = cursor.getLong(takenIndex)
        }
        return dates
    }

    // Interleaves the cloud timeline with the local ids by date only when every
    // local id is dated and the local list is already sorted by that date;
    // otherwise the cloud ids are simply appended.
    fun combineIds(local: List<Long>, dates: Map<Long, Long>, cloud: List<DatedId>): ArrayList<Long> {
        // An id missing from dates drops out here, so a size mismatch below means at least one
        // local id is undated.
        val localDates = local.mapNotNull { dates[it] }
        val dated = localDates.size == local.size
        // ascending holds when each date is at least the next, newest first; descending when each
        // is at most the next. An empty or one-item local list counts as ascending.
        val ascending = dated && (1 until localDates.size).all { localDates[it - 1] >= localDates[it] }
        val descending =
            dated && !ascending && (1 until localDates.size).all { localDates[it - 1] <= localDates[it] }
        return if (ascending || descending) {
            val zipped = local.zip(localDates) { id, date -> DatedId(id, date) } + cloud
            // Local entries precede cloud ones, so when a cloud id repeats a local id the local
            // date wins.
            val merged = zipped.distinctBy { it.id }
            // The stable sort keeps the local direction: local dates 300 and 200 (ascending here)
            // plus a cloud item at 250 give 300, 250, 200; a descending list is sorted oldest
            // first instead.
            ArrayList((if (descending) merged.sortedBy { it.takenMs } else merged.sortedByDescending { it.takenMs }).map { it.id })
        } else {
            // Local order stays untouched, cloud ids follow, and later repeats are dropped.
            ArrayList((local + cloud.map { it.id }).distinct())
        }
    }

    // Null unless the cursor is an album merge.
    fun albumPlan(cursor: Cursor?): AlbumMergePlan? = (cursor as? AlbumMergeCursor)?.plan

    // Local album list with same-name cloud albums folded into their local twin;
    // the remaining cloud albums are appended as their own rows.
    fun localAlbumOverlay(context: Context, base: Cursor): Cursor =
        albumOverlay(context, base, matchAlbums(base, cloudAlbums(context)))

    /**
     * Indexes visible local albums by folder and title key, then binds each cloud album to the
     * matching local bucket id or marks it separate. Several cloud albums can bind to one local
     * album; with no __bucketID column or no cloud albums, all stay separate.
     */
    fun matchAlbums(base: Cursor, cloud: List<CloudAlbumCover>): AlbumMergePlan {
        val idIndex = base.getColumnIndex("__bucketID")
        val titleIndex = base.getColumnIndex("__Title")
        val pathIndex = base.getColumnIndex("default_cover_path")
        val hiddenIndex = base.getColumnIndex("__ishide")
        val typeIndex = base.getColumnIndex("__albumType")
        if (idIndex < 0 || cloud.isEmpty()) return AlbumMergePlan(cloud, emptyMap())
        // Folder name is matched first; the title is only the fallback.
        val byFolder = HashMap<String, Int>()
        val byTitle = HashMap<String, Int>()
        // The scan rewinds base, so its position is saved here and restored in finally.
        val position = base.position
        try {
            base.moveToPosition(-1)
            while (base.moveToNext()) {
                // Hidden rows and rows with an __albumType other than -1, 0 or 5 are skipped only
                // when those columns exist; a missing column lets every row through.
                if (hiddenIndex >= 0 && base.getInt(hiddenIndex) == 1) continue
                if (typeIndex >= 0 && base.getInt(typeIndex) !in intArrayOf(-1, 0, 5)) continue
                val id = base.getInt(idIndex)
                // Bucket 0 and ids in the cloud range never become merge targets, so a cloud album
                // cannot bind to a cloud row already in the list.
                if (id == 0 || isCloudAlbumId(id)) continue
                val path = pathIndex.takeIf { it >= 0 }?.let { base.getString(it) }
                if (path != null && path.startsWith('/')) {
                    // The folder is the parent directory name of the cover file:
                    // /storage/DCIM/Camera/a.jpg gives Camera.
                    val folder = path.substringBeforeLast('/').substringAfterLast('/')
                    // putIfAbsent keeps the first local album seen for a key, so duplicate names
                    // bind to the earliest row.
                    if (folder.isNotBlank()) byFolder.putIfAbsent(nameKey(folder), id)
                }
                if (titleIndex >= 0) {
                    val title = base.getString(titleIndex)
                    if (!title.isNullOrBlank()) byTitle.putIfAbsent(nameKey(title), id)
                }
            }
        } finally {
            base.moveToPosition(position)
        }
        val separate = ArrayList<CloudAlbumCover>()
        val bindings = LinkedHashMap<Int, MutableList<CloudAlbumCover>>()
        for (entry in cloud) {
            val key = nameKey(entry.name)
            val linked = byFolder[key] ?: byTitle[key]
            if (linked == null) separate.add(entry) else bindings.getOrPut(linked) { ArrayList() }.add(entry)
        }
        return AlbumMergePlan(separate, bindings)
    }

    // Case-insensitive, NFC-normalized album name key.
    private fun nameKey(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFC).lowercase(Locale.ROOT)

    /**
     * Reads the catalog album list by column position; a null query result gives an empty list,
     * leaving nothing to fold or append.
     */
    private fun cloudAlbums(context: Context): List<CloudAlbumCover> =
        context.contentResolver.query(CloudCatalogProvider.ALBUMS, null, null, null, null)?.use { cur ->
            buildList {
                while (cur.moveToNext()) add(
                    CloudAlbumCover(cur.getInt(0), cur.getString(1), cur.getInt(2), cur.getLong(3), cur.getString(4), cur.getString(5), cur.getLong(6), cur.getLong(7)),
                )
            }
        } ?: emptyList()

    // Appends album rows for the cloud albums that have no local twin.
    fun albumOverlay(context: Context, base: Cursor, plan: AlbumMergePlan?): Cursor {
        // Already merged; merging again would add the cloud counts twice.
        if (base is AlbumMergeCursor) return base
        // Without a plan, every cloud album is appended as its own row and none is folded into a
        // local album.
        val resolved = plan ?: AlbumMergePlan(cloudAlbums(context), emptyMap())
        val columns = base.columnNames
        val merge = MatrixCursor(columns)
        for (cloud in resolved.separate) {
            // The cover id gets the same FILE_BASE shift as file rows from fileValues.
            val fileId = FILE_BASE + cloud.coverId
            // Remote ids are percent-encoded so reserved characters cannot break the stream uri
            // path.
            val uri = STREAM + Uri.encode(cloud.remoteId)
            val mediaType = mediaType(cloud.mime)
            // Only keys that are also columns of base survive toRow; other base columns are null
            // in these rows. __dateModified is in seconds, __dateTaken in milliseconds.
            merge.addRow(
                mapOf(
                    "__Title" to cloud.name,
                    "__albumName" to cloud.name,
                    "__albumID" to cloud.id,
                    "__bucketID" to cloud.id,
                    "__count" to cloud.count,
                    "album_count" to cloud.count,
                    "__absID" to fileId,
                    "__fileMediaId" to -1,
                    "__mediaType" to mediaType,
                    "__storageType" to 6,
                    "__mimeType" to cloud.mime,
                    "__size" to cloud.size,
                    "__dateTaken" to cloud.takenMs,
                    "__dateModified" to cloud.takenMs / 1000L,
                    "__orientation" to 0,
                    "__width" to 0,
                    "__height" to 0,
                    "__ishide" to -1,
                    "__albumType" to 5,
                    "__albumLevel" to 1,
                    "album_order" to -1,
                    "album_sync_status" to 0,
                    "cover_path" to uri,
                    "default_cover_path" to uri,
                    "__absPath" to uri,
                    "cover_rect" to "0,0,0,0;$fileId;0;6;$mediaType",
                ).toRow(columns),
            )
        }
        // Local rows come first, so AlbumMergeCursor treats positions below base.count as local
        // albums that may carry added counts.
        return AlbumMergeCursor(base, merge, resolved)
    }

    /**
     * Rewrites one gallery query by its key. Whenever it returns a fresh cursor rather than base
     * or a merge wrapping it, it closes base first; keys it does not handle get base back
     * unchanged.
     */
    fun overlay(
        context: Context,
        key: String,
        albumIds: IntArray,
        limit: Int,
        offset: Int,
        requestedFileId: Long,
        requestedFileIds: String?,
        maxFileId: Long,
        base: Cursor,
    ): Cursor {
        // An empty albumIds means the full list, so every cloud album is appended; otherwise only
        // the requested ones are. The plan has no bindings, so no local album gets cloud counts
        // here.
        if (key == "mp://albums" && (albumIds.isEmpty() || albumIds.any { isCloudAlbumId(it) })) {
            val separate = cloudAlbums(context).filter { albumIds.isEmpty() || it.id in albumIds }
            return albumOverlay(context, base, AlbumMergePlan(separate, emptyMap()))
        }

        // File queries are taken over only when exactly one album id is given and it lies in the
        // cloud range.
        val cloudAlbum = albumIds.singleOrNull()?.takeIf { isCloudAlbumId(it) }

        if (
            key.startsWith("mp://albums/files") &&
            cloudAlbum != null
        ) {

            if (key.endsWith("/count")) {
                val columns = base.columnNames
                // base is needed only for its column names, so it is closed before the single
                // count row is returned.
                base.close()
                return row(columns, "__count" to count(context, cloudAlbum))
            }

            // Per-day item counts of the cloud album.
            if (key == "mp://albums/files/day") {
                val columns = base.columnNames
                val cursor = MatrixCursor(columns)
                for (day in days(context, cloudAlbum)) {
                    cursor.addRow(
                        mapOf(
                            "__day" to day.day,
                            "__dateTaken" to day.takenMs,
                            "__dateModified" to day.takenMs / 1000L,
                            "__count" to day.count,
                        ).toRow(columns),
                    )
                }
                base.close()
                return cursor
            }

            // One row whose first column holds the comma-separated ids, read page by page.
            if (key == "mp://albums/files/fileIds_ordered" || key == "mp://albums/files/fileIds") {
                val ids = StringBuilder()
                var loaded = 0
                // Fetches pages of at most 1000 ids from offset until limit ids are read: limit
                // 2500 reads 1000, 1000, then 500. An empty page or one under 1000 ends the loop;
                // a limit of zero or less queries nothing.
                while (loaded < limit) {
                    val page = itemIds(context, cloudAlbum, minOf(1000, limit - loaded), offset + loaded)
                    if (page.isEmpty()) break
                    for (value in page) {
                        val id = value + FILE_BASE
                        // Unordered requests only take ids below maxFileId, when one is given.
                        if (key.endsWith("fileIds_ordered") || maxFileId < 0 || id < maxFileId) {
                            if (ids.isNotEmpty()) ids.append(',')
                            ids.append(id)
                        }
                    }
                    loaded += page.size
                    if (page.size < 1000) break
                }
                val columns = base.columnNames
                base.close()
                val cursor = MatrixCursor(columns)
                // The joined ids go in column 0 and every other column is null; no ids gives null
                // there too.
                cursor.addRow(Array(columns.size) { index -> if (index == 0) ids.toString().ifEmpty { null } else null })
                return cursor
            }

            // Placeholder width list with one "1" entry per item.
            if (key == "mp://albums/files/realratio") {
                // Each item gets the width entry 1, so a count of 3 yields the list 1,1,1.
                val count = count(context, cloudAlbum)
                val columns = base.columnNames
                base.close()
                return row(
                    columns,
                    "__count" to count,
                    "__widthList" to List(count) { "1" }.joinToString(","),
                )
            }

            if (key == "mp://albums/files") {
                val cursor = MatrixCursor(base.columnNames)
                for (item in items(context, cloudAlbum, limit, offset)) {
                    cursor.addRow(fileValues(item).toRow(base.columnNames))
                }
                base.close()
                return cursor
            }
        } else if (key == "mp://file/all" || key == "mp://file/allNoGroup") {
            // Entries of the comma list that are not numbers are skipped, and requestedFileId is
            // added whatever its value; the range filter below sorts them out.
            val ids = (requestedFileIds?.split(',')?.mapNotNull { it.toLongOrNull() } ?: emptyList()) + requestedFileId
            // Only ids in the cloud range are unshifted and looked up; local ids stay with base.
            val cloudIds = ids.filter { isCloudFileId(it) }.map { it - FILE_BASE }.distinct()
            if (cloudIds.isNotEmpty()) {
                val cloudRows = MatrixCursor(base.columnNames)
                for (item in find(context, cloudIds)) {
                    cloudRows.addRow(fileValues(item).toRow(base.columnNames))
                }
                // An empty base is replaced outright; otherwise cloud rows follow the local ones
                // and base stays open inside the MergeCursor.
                return if (base.count == 0) {
                    base.close()
                    cloudRows
                } else {
                    MergeCursor(arrayOf(base, cloudRows))
                }
            }
        }
        return base
    }

    /**
     * The stream uri serves as both path and data; taken time fills the millisecond date columns
     * and, divided by 1000, the second-based ones, so 5500 becomes 5.
     */
    private fun fileValues(item: CatalogItem): Map<String, Any?> {
        val uri = STREAM + Uri.encode(item.remoteId)
        return mapOf(
            "__absID" to item.fileId + FILE_BASE,
            "__fileMediaId" to -1,
            "__mediaType" to mediaType(item.mime),
            "__absPath" to uri,
            "__data" to uri,
            "__size" to item.size,
            "__dateTaken" to item.takenMs,
            "__creationTime" to item.takenMs,
            "__dateModified" to item.takenMs / 1000,
            "__dateAdded" to item.takenMs / 1000,
            "__storageType" to 6,
            "__bucketID" to item.albumId,
            "__albumID" to item.albumId,
            "__albumName" to item.albumName,
            "__count" to 1,
            "__mimeType" to item.mime,
            "__Title" to item.name,
            "__displayName" to item.name,
            "__width" to 0,
            "__height" to 0,
        )
    }

    // 3 for videos, 1 for everything else.
    private fun mediaType(mime: String): Int = if (mime.startsWith("video/")) 3 else 1

    /**
     * Projects a value map onto columns by name: a column without a key becomes null and keys
     * without a column are ignored.
     */
    private fun Map<String, Any?>.toRow(columns: Array<String>) = Array<Any?>(columns.size) { index -> get(columns[index]) }

    private fun row(columns: Array<String>, vararg pairs: Pair<String, Any?>): Cursor {
        val cursor = MatrixCursor(columns)
        cursor.addRow(pairs.toMap().toRow(columns))
        return cursor
    }

    /**
     * Gives 0 when the query returns no cursor or no rows.
     */
    private fun count(context: Context, albumId: Int): Int =
        context.contentResolver.query(
            CloudCatalogProvider.forAlbum(CloudCatalogProvider.COUNT, albumId),
            arrayOf("count"),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        } ?: 0

    /**
     * limit and offset travel as query parameters on the album items uri; each row is decoded by
     * readItem.
     */
    private fun items(context: Context, albumId: Int, limit: Int, offset: Int): List<CatalogItem> {
        val uri = CloudCatalogProvider.forAlbum(CloudCatalogProvider.ITEMS, albumId)
            .buildUpon()
            .appendQueryParameter("limit", limit.toString())
            .appendQueryParameter("offset", offset.toString())
            .build()
        return context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(readItem(cursor))
            }
        } ?: emptyList()
    }

    /**
     * Reads day rows by position: a day label, a taken time and an item count.
     */
    private fun days(context: Context, albumId: Int): List<CatalogDay> =
        context.contentResolver.query(
            CloudCatalogProvider.forAlbum(CloudCatalogProvider.DAYS, albumId),
            null,
            null,
            null,
            null,
        )?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(CatalogDay(cursor.getString(0), cursor.getLong(1), cursor.getInt(2)))
                }
            }
        } ?: emptyList()

    /**
     * Same paged uri as items but projects only file_id, returning raw catalog ids that the caller
     * shifts.
     */
    private fun itemIds(context: Context, albumId: Int, limit: Int, offset: Int): List<Long> {
        val uri = CloudCatalogProvider.forAlbum(CloudCatalogProvider.ITEMS, albumId)
            .buildUpon()
            .appendQueryParameter("limit", limit.toString())
            .appendQueryParameter("offset", offset.toString())
            .build()
        return context.contentResolver.query(uri, arrayOf("file_id"), null, null, null)?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getLong(0))
            }
        } ?: emptyList()
    }

    /**
     * Reads nine columns by position in the order CatalogItem takes them, so every query decoded
     * here must return columns in that order.
     */
    private fun readItem(cursor: Cursor): CatalogItem =
        CatalogItem(
            cursor.getLong(0),
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getLong(4),
            cursor.getLong(5),
            cursor.getString(6),
            cursor.getInt(7),
            cursor.getString(8),
        )

    // Looks the ids up in chunks of 500 per catalog query.
    private fun find(context: Context, fileIds: List<Long>): List<CatalogItem> =
        fileIds.chunked(500).flatMap { chunk ->
            context.contentResolver.query(CloudCatalogProvider.find(chunk), null, null, null, null)?.use { cursor ->
                buildList {
                    // An id the catalog does not return has no item, so the result can be shorter
                    // than fileIds.
                    while (cursor.moveToNext()) add(readItem(cursor))
                }
            } ?: emptyList()
        }

    /**
     * Inclusive range check that overlay and matchAlbums use to tell cloud albums from local
     * buckets.
     */
    fun isCloudAlbumId(id: Int) = id in FIRST_CLOUD_ALBUM_ID..LAST_CLOUD_ALBUM_ID

    /**
     * Half-open range starting at FILE_BASE, matching the shift applied to catalog ids above.
     */
    fun isCloudFileId(id: Long) = id in FILE_BASE until 6_305_843_009_213_693_952L

    // Merged album cursor that adds the counts of the bound cloud albums to the
    // count columns of their local twin.
    private class AlbumMergeCursor(
        private val base: Cursor,
        extra: Cursor,
        val plan: AlbumMergePlan,
    ) : MergeCursor(arrayOf(base, extra)) {

        /**
         * Bucket id column used to find added counts, falling back to __albumID; -1 when base has
         * neither, which turns the extra counts off.
         */
        private val id = base.getColumnIndex("__bucketID").takeIf { it >= 0 } ?: base.getColumnIndex("__albumID")
        private val countIndex = base.getColumnIndex("__count")
        private val localCountIndex = base.getColumnIndex("album_count")
        /**
         * Total cloud item count per local bucket id: bound albums of 40 and 2 items add 42.
         */
        private val addedCounts = plan.bindings.mapValues { (_, covers) -> covers.sumOf { it.count } }

        private fun extraCount(columnIndex: Int): Int {
            // Only the two count columns are adjusted; any other column reads unchanged.
            if (id < 0 || columnIndex != countIndex && columnIndex != localCountIndex) return 0
            val count = base.count
            // Positions at or past base.count are appended cloud rows, which already hold their
            // own counts.
            if (position < 0 || position >= count) return 0
            // super.getInt reads the raw bucket id without this class's own addition.
            return addedCounts[super.getInt(id)] ?: 0
        }

        /**
         * Int and long reads add the same amount, so a local album of 10 items bound to the 42
         * above reports 52.
         */
        override fun getInt(columnIndex: Int): Int = super.getInt(columnIndex) + extraCount(columnIndex)
        override fun getLong(columnIndex: Int): Long = super.getLong(columnIndex) + extraCount(columnIndex)
    }
}
