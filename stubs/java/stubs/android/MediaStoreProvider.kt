/*
 * Stands in for the device's media provider (MediaStore, authority "media"): rows inserted into the
 * images and video collections, each a real file at <root>/<RELATIVE_PATH><DISPLAY_NAME>, where
 * root is the primary volume (the folder ExternalStorageProvider serves). Supports insert with
 * IS_PENDING (a name already used in the folder gets a free one), openFile, update, query by item
 * or collection, and delete.
 */
package stubs.android

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class MediaStoreProvider : ContentProvider() {
    lateinit var root: File
    private val rows = sortedMapOf<Long, ContentValues>()
    private var last = 0L

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply { put(COLLECTION, uri.pathSegments[1]) }
        val taken = file(row)
        var copy = 0
        // As on the device, a name already used in that folder gets a free one: "IMG_1 (1).jpg".
        while (file(row).exists()) {
            row.put(MediaColumns.DISPLAY_NAME, "${taken.nameWithoutExtension} (${++copy})${taken.name.removePrefix(taken.nameWithoutExtension)}")
        }
        val file = file(row)
        file.parentFile?.mkdirs()
        file.createNewFile()
        rows[++last] = row
        return ContentUris.withAppendedId(uri, last)
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING)
        val id = uri.lastPathSegment?.toLongOrNull()
        return MatrixCursor(columns).apply {
            rows.filter { (key, row) -> if (id != null) key == id else row.getAsString(COLLECTION) == uri.pathSegments[1] }
                .forEach { (key, row) -> addRow(columns.map { if (it == MediaColumns._ID) key else row.get(it) }) }
        }
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        row.putAll(values)
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        file(row).delete()
        return 1
    }

    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows[ContentUris.parseId(uri)] ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaColumns.MIME_TYPE)

    private fun file(row: ContentValues) =
        File(root, row.getAsString(MediaColumns.RELATIVE_PATH) + row.getAsString(MediaColumns.DISPLAY_NAME))

    companion object {
        private const val COLLECTION = "collection"

        fun register(root: File): MediaStoreProvider = Robolectric.buildContentProvider(MediaStoreProvider::class.java)
            .create(ProviderInfo().also { it.authority = MediaStore.AUTHORITY }).get().also { it.root = root }
    }
}
