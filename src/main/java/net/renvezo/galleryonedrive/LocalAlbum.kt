/*
 * Lists the media in a storage-access document tree as LocalMedia. The constructor checks the tree
 * through relativePath, which accepts only primary external-storage trees at least two levels
 * under DCIM or Pictures and returns a slash-ended relative path. media needs a persisted read
 * grant on this exact tree URI, queries only its direct children and keeps entries that mediaMime
 * accepts by MIME type and name.
 */
package net.renvezo.galleryonedrive

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document

import java.io.IOException

class LocalAlbum(private val context: Context, private val tree: Uri) {
    private val resolver = context.contentResolver
    private val id = DocumentsContract.getTreeDocumentId(tree)
    /**
     * require throws IllegalArgumentException here, so an unsuitable tree fails at construction.
     */
    val relativePath: String = Companion.relativePath(tree)

    @Throws(IOException::class)
    fun media(): List<LocalMedia> {
        // The grant must match this tree URI exactly; a grant on some other URI does not count.
        if (resolver.persistedUriPermissions.none { it.uri == tree && it.isReadPermission }) {
            throw SecurityException()
        }
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id)
        val projection = arrayOf(
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE
        )
        // Column indices 0 to 3 below follow the projection order; a null cursor becomes an
        // IOException.
        return resolver.query(children, projection, null, null, null)?.use {
            // A provider still loading or reporting an error would give a partial list, so the
            // query is rejected instead.
            if (it.extras.getBoolean(DocumentsContract.EXTRA_LOADING) ||
                it.extras.getString(DocumentsContract.EXTRA_ERROR) != null) {
                throw IOException("Local album unavailable")
            }
            buildList {
                while (it.moveToNext()) {
                    // Null names or MIME types become empty strings before filtering.
                    val name = it.getString(1).orEmpty()
                    val mime = it.getString(2).orEmpty()
                    // Size is -1 when the provider reports none.
                    if (mediaMime(mime, name) != null) add(
                        LocalMedia(
                            DocumentsContract.buildDocumentUriUsingTree(tree, it.getString(0))!!,
                            name,
                            if (it.isNull(3)) -1L else it.getLong(3)
                        )
                    )
                }
            }
        } ?: throw IOException("Local album unavailable")
    }

    companion object {
        fun relativePath(tree: Uri): String {
            require(
                tree.scheme == ContentResolver.SCHEME_CONTENT &&
                    tree.authority == "com.android.externalstorage.documents"
            )
            val documentId = DocumentsContract.getTreeDocumentId(tree)!!
            require(documentId.startsWith("primary:"))
            // "primary:DCIM/Camera" gives [DCIM, Camera] and returns "DCIM/Camera/";
            // "primary:DCIM" fails the size check, and "primary:DCIM/" fails because its empty
            // second part is blank.
            val parts = documentId.removePrefix("primary:").split('/')
            require(parts.size >= 2 && parts.first() in setOf("DCIM", "Pictures") &&
                parts.all(::validPathPart))
            return parts.joinToString("/", postfix = "/")
        }

        /**
         * Rejects blank parts, dot segments, path separators, colons and control characters.
         */
        fun validPathPart(part: String) =
            part.isNotBlank() && part !in setOf(".", "..") &&
                part.none { it == '/' || it == '\\' || it == ':' || it.isISOControl() }
    }
}
