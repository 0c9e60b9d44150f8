/*
 * Exposes a cloud photo catalog to a gallery app as read-only cursors, plus a settings shortcut
 * obtained through call(). Each query checks the caller first, then opens a CloudCatalog, picks a
 * route from the URI path, and copies the results into an in-memory MatrixCursor. The catalog is
 * closed before the cursor is returned. The companion object builds the URIs that query() accepts.
 */
package net.renvezo.galleryonedrive

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import androidx.core.net.toUri

class CloudCatalogProvider : ContentProvider() {
    // Hands the verified gallery caller a one-shot PendingIntent for the bridge settings screen.
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any other method name goes to the base ContentProvider implementation.
        if (method != OPEN_SETTINGS) return super.call(method, arg, extras)
        val context = requireNotNull(context)
        requireGalleryCaller(context)
        // FLAG_ONE_SHOT lets the intent be sent only once, and FLAG_IMMUTABLE stops the receiver
        // from filling in or changing the wrapped Intent.
        val activityIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, BridgeSettingsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
        )
        return Bundle().apply { putParcelable(SETTINGS_TICKET, activityIntent) }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val context = requireNotNull(context)
        requireGalleryCaller(context)
        val catalog = CloudCatalog(context)
        try {
            // A non-numeric album_id makes toInt() throw NumberFormatException, and an
            // out-of-range number fails require. Either way the query throws instead of returning
            // an empty cursor.
            val albumId = uri.getQueryParameter("album_id")?.let {
                val value = it.toInt()
                require(value in FIRST_CLOUD_ALBUM_ID..LAST_CLOUD_ALBUM_ID)
                value
            }
            // Albums always use the fixed ALBUM_COLUMNS, so any projection is rejected. An
            // album_id parameter is parsed here but not used by this route.
            if (uri.pathSegments == listOf("albums")) {
                require(projection == null)
                return MatrixCursor(ALBUM_COLUMNS).also { cursor ->
                    catalog.albums().forEach { album ->
                        val cover = album.cover
                        cursor.addRow(arrayOf(album.id, album.name, album.count, cover.fileId, cover.remoteId, cover.mime, cover.size, cover.takenMs))
                    }
                }
            }
            // With no projection, the columns come from the first path segment. For example, /days
            // gives DAY_COLUMNS and /find/42 gives the full COLUMNS.
            val columns = projection?.toList()?.toTypedArray() ?: when (uri.pathSegments.firstOrNull()) {
                "count" -> arrayOf("count")
                "days" -> DAY_COLUMNS
                else -> COLUMNS
            }
            // This check only requires each column to be known somewhere. The route checks below
            // narrow the set further.
            require(columns.all { it in COLUMNS || it in DAY_COLUMNS })
            if (uri.pathSegments == listOf("count")) {
                // The count route accepts exactly one column named "count", in that order.
                require(columns.contentEquals(arrayOf("count")))
                return MatrixCursor(columns).apply { addRow(arrayOf(catalog.count(albumId))) }
            }
            if (uri.pathSegments == listOf("days")) {
                require(columns.all { it in DAY_COLUMNS })
                return MatrixCursor(columns).also { cursor ->
                    catalog.days(albumId).forEach { day ->
                        cursor.addRow(columns.map { column ->
                            when (column) {
                                "day" -> day.day
                                "taken_ms" -> day.takenMs
                                "count" -> day.count
                                else -> null
                            }
                        }.toTypedArray())
                    }
                }
            }
            if (uri.pathSegments == listOf("ids")) {
                // Only these two columns are allowed here, so every column other than file_id is
                // filled from takenMs.
                require(columns.all { it == "file_id" || it == "taken_ms" })
                return MatrixCursor(columns).also { cursor ->
                    catalog.datedIds(albumId).forEach { id -> cursor.addRow(columns.map { if (it == "file_id") id.id else id.takenMs }) }
                }
            }
            val items = when (uri.pathSegments) {
                listOf("items") -> {
                    // A missing or non-numeric limit or offset falls back to 1000 and 0 rather
                    // than failing.
                    catalog.items(uri.getQueryParameter("limit")?.toIntOrNull() ?: 1000, uri.getQueryParameter("offset")?.toIntOrNull() ?: 0, albumId)
                }
                listOf("find") -> {
                    // An empty or missing ids value splits to one empty entry, which toLongOrNull
                    // drops, giving an empty result. The 500 cap counts raw entries before bad
                    // ones are dropped and duplicates merge in the set.
                    val ids = uri.getQueryParameter("ids").orEmpty().split(',')
                    require(ids.size <= 500)
                    catalog.findByStableIds(ids.mapNotNull { it.toLongOrNull() }.toSet())
                }
                else -> {
                    // A non-numeric id becomes -1. If no item matches, listOfNotNull yields an
                    // empty cursor.
                    require(uri.pathSegments.size == 2 && uri.pathSegments[0] == "find") { "Unknown catalog URI" }
                    listOfNotNull(catalog.findByStableId(uri.pathSegments[1].toLongOrNull() ?: -1L))
                }
            }
            // A requested day column such as "day" has no item field, so it fills every row with
            // null.
            return MatrixCursor(columns).also { cursor ->
                items.forEach { item ->
                    cursor.addRow(columns.map { column ->
                        when (column) {
                            "file_id" -> item.fileId
                            "remote_id" -> item.remoteId
                            "name" -> item.name
                            "mime" -> item.mime
                            "size" -> item.size
                            "taken_ms" -> item.takenMs
                            "revision" -> item.revision
                            "album_id" -> item.albumId
                            "album_name" -> item.albumName
                            else -> null
                        }
                    }.toTypedArray())
                }
            }
        } finally {
            // Runs on every return and on every exception. The MatrixCursor already holds copied
            // values, so closing here leaves the returned cursor readable.
            catalog.close()
        }
    }

    override fun getType(uri: Uri): String? {
        val context = requireNotNull(context)
        requireGalleryCaller(context)
        // Only the exact /items path is reported as a directory type. Every other path, including
        // unknown ones, gets the item type.
        return if (uri.pathSegments == listOf("items")) {
            "vnd.android.cursor.dir/vnd.galleryonedrive.media"
        } else {
            "vnd.android.cursor.item/vnd.galleryonedrive.media"
        }
    }

    /**
     * Writes are rejected, so the catalog can only change through CloudCatalog itself.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()

    override fun onCreate(): Boolean = true

    companion object {
        const val AUTHORITY = "net.renvezo.galleryonedrive.catalog"
        const val OPEN_SETTINGS = "open_gallery_bridge_settings"
        const val SETTINGS_TICKET = "settings_ticket"
        private val COLUMNS = arrayOf("file_id", "remote_id", "name", "mime", "size", "taken_ms", "revision", "album_id", "album_name")
        private val ALBUM_COLUMNS = arrayOf("album_id", "album_name", "count", "file_id", "remote_id", "mime", "size", "taken_ms")
        private val DAY_COLUMNS = arrayOf("day", "taken_ms", "count")
        val ITEMS: Uri = "content://$AUTHORITY/items".toUri()
        val ALBUMS: Uri = "content://$AUTHORITY/albums".toUri()
        val COUNT: Uri = "content://$AUTHORITY/count".toUri()
        val IDS: Uri = "content://$AUTHORITY/ids".toUri()
        val DAYS: Uri = "content://$AUTHORITY/days".toUri()
        /**
         * Appends album_id. query() rejects ids outside FIRST_CLOUD_ALBUM_ID..LAST_CLOUD_ALBUM_ID.
         */
        fun forAlbum(uri: Uri, albumId: Int): Uri = uri.buildUpon().appendQueryParameter("album_id", albumId.toString()).build()
        fun find(fileId: Long): Uri = "content://$AUTHORITY/find/$fileId".toUri()
        /**
         * The ids are joined with commas. An empty list produces "ids=", which returns no rows,
         * and more than 500 ids fail the cap in query().
         */
        fun find(fileIds: List<Long>): Uri = "content://$AUTHORITY/find".toUri().buildUpon().appendQueryParameter("ids", fileIds.joinToString(",")).build()
    }
}
