/*
 * Turns document URIs into MediaSource records for photos and videos. When asked, files first
 * passes each distinct scheme and authority to requireOneDrive. It then queries each distinct URI
 * for the metadata columns and hands the first row to media, which settles the name and MIME type
 * and rejects other kinds of item. requireOneDrive accepts only content URIs whose provider
 * belongs to the OneDrive package and also answers the documents provider interface.
 */
package net.renvezo.galleryonedrive

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.IOException

class OneDriveDocuments(private val context: Context) {
    private val resolver = context.contentResolver

    fun requireOneDrive(uri: Uri) {
        val authority = uri.authority ?: throw DifferentProvider()
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) throw DifferentProvider()
        val packages = context.packageManager
        val provider = packages.resolveContentProvider(authority, 0) ?: throw DifferentProvider()
        if (provider.packageName != PACKAGE) throw DifferentProvider()
        // The provider found for the authority must also be one that the package lists for the
        // DocumentsProvider intent.
        val authorized = packages.queryIntentContentProviders(
            Intent(DocumentsContract.PROVIDER_INTERFACE).setPackage(PACKAGE),
            0,
        ).any { it.providerInfo.name == provider.name }
        if (!authorized) throw DifferentProvider()
    }

    fun files(selected: List<Uri>, oneDriveOnly: Boolean): List<MediaSource> {
        // The limit of 1,500 is checked before duplicates are removed, so repeated URIs count
        // toward it.
        if (selected.size > LIMIT) throw SelectionTooLarge()
        if (oneDriveOnly) selected
            .distinctBy { it.scheme to it.authority }
            .forEach(::requireOneDrive)
        return selected.distinct().map { uri ->
            require(uri.scheme == ContentResolver.SCHEME_CONTENT && uri.authority != null)
            // The cursor is closed by use, and a null cursor becomes "Provider unavailable".
            resolver.query(uri, COLUMNS, null, null, null)?.use { cursor ->
                if (cursor.extras.getBoolean(DocumentsContract.EXTRA_LOADING) ||
                    cursor.extras.getString(DocumentsContract.EXTRA_ERROR) != null
                ) throw IOException("Documents not fully available")
                if (!cursor.moveToFirst()) throw IOException("Empty document")
                // The id joins the authority with the document id, or with the whole URI when the
                // id is blank, for example "auth:doc42".
                media(
                    cursor,
                    uri,
                    "${uri.authority}:${string(cursor, DocumentsContract.Document.COLUMN_DOCUMENT_ID).ifBlank { uri.toString() }}",
                )
            } ?: throw IOException("Provider unavailable")
        }
    }

    private fun media(cursor: Cursor, uri: Uri, id: String): MediaSource {
        val name = string(cursor, OpenableColumns.DISPLAY_NAME).ifBlank { "OneDrive media" }
        // An empty type or octet-stream falls back to the file extension, so "IMG.JPG" is looked
        // up as "jpg"; a name with no dot looks up an empty extension.
        val mime = string(cursor, DocumentsContract.Document.COLUMN_MIME_TYPE)
            .takeIf { it.isNotEmpty() && it != "application/octet-stream" }
            ?: MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()).orEmpty()
        // The lowercased type must be image or video with a subtype of 1 to 61 allowed characters.
        if (!mime.lowercase().matches(MIME)) throw IOException("Selected item is not a photo or video")
        return MediaSource(
            uri,
            id,
            name,
            mime.lowercase(),
            long(cursor, OpenableColumns.SIZE),
            long(cursor, DocumentsContract.Document.COLUMN_LAST_MODIFIED),
        )
    }

    /**
     * A missing column or a null value gives an empty string.
     */
    private fun string(cursor: Cursor, column: String) =
        cursor.getColumnIndex(column).takeIf { it >= 0 }?.let(cursor::getString).orEmpty()

    /**
     * A missing column or a null value gives -1.
     */
    private fun long(cursor: Cursor, column: String): Long =
        cursor.getColumnIndex(column).takeIf { it >= 0 && !cursor.isNull(it) }
            ?.let(cursor::getLong) ?: -1L

    companion object {
        private const val LIMIT = 1_500
        private const val PACKAGE = "com.microsoft.skydrive"
        private val MIME = Regex("(image|video)/[a-z0-9][a-z0-9.+-]{0,60}")
        private val COLUMNS = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            OpenableColumns.DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            OpenableColumns.SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        )
    }
}
