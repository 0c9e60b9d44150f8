/*
 * Serves OneDrive items from the local catalog as read-only content URIs: `/media/<id>` for full
 * files and `/thumb/<id>` for JPEG thumbnails. Each entry point first checks the caller, then
 * resolves the URI to a catalog row through itemId and indexedItem. Thumbnails are written once
 * through a pipe. Full media is exposed as a seekable proxy file descriptor whose reads fetch byte
 * ranges through a RangeWindow on one shared HandlerThread. A 401 or 403 during a read triggers
 * one token refresh, which is accepted only if the item's id, size and revision are unchanged.
 */
package net.renvezo.galleryonedrive

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import android.provider.OpenableColumns
import java.io.FileNotFoundException
import java.io.IOException

class CloudStreamProvider : ContentProvider() {
    /**
     * One background thread serves the callbacks of every proxy descriptor this provider opens; it
     * is started in onCreate and quit in shutdown.
     */
    private val thread = HandlerThread("OneDrive range reads")

    /**
     * Starts the thread, then returns true to report that the provider loaded.
     */
    override fun onCreate() = thread.start().let { true }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val app = context ?: throw FileNotFoundException("Provider unavailable")
        requireGalleryCaller(app)
        // Only plain "r" is accepted; "rw", "w" and similar modes are refused.
        if (mode != "r") throw FileNotFoundException("Read only")
        if (uri.pathSegments.firstOrNull() == "thumb") {
            val item = indexedItem(app, uri, "thumb")
            // openPipeHelper runs the writer lambda on a background thread; runCatching catches
            // any token or network failure there instead of letting it escape.
            return openPipeHelper(uri, "image/jpeg", null, item.remoteId) { out, _, _, _, thumbId ->
                runCatching {
                    val graph = OneDriveGraph(MicrosoftAccount(app).accessToken())
                    ParcelFileDescriptor.AutoCloseOutputStream(out).use { graph.readThumbnail(graph.thumbnailUrl(checkNotNull(thumbId)), it) }
                }
            }
        }
        val item = indexedItem(app, uri)
        val remoteId = item.remoteId
        val account = MicrosoftAccount(app)
        // graph and media are vars because a successful retry in onRead replaces both, and later
        // reads must use the new pair.
        var graph = try {
            OneDriveGraph(account.accessToken())
        } catch (e: Exception) {
            throw FileNotFoundException("Sign in to OneDrive")
        }
        var media = try {
            graph.stream(remoteId)
        } catch (e: Exception) {
            throw FileNotFoundException("OneDrive item unavailable").apply { initCause(e) }
        }
        val storage = app.getSystemService(StorageManager::class.java)
            ?: throw FileNotFoundException("Storage service unavailable")
        // All callbacks are dispatched on the shared thread's looper, so onRead calls run one at a
        // time there while they reassign graph and media.
        return storage.openProxyFileDescriptor(
            ParcelFileDescriptor.MODE_READ_ONLY,
            object : ProxyFileDescriptorCallback() {
                private val window = RangeWindow()
                // The reported size stays fixed for the descriptor's life, because a retry is
                // refused when the refreshed size differs.
                override fun onGetSize() = media.size

                // The lambda reads graph and media when it is invoked, so reads made after a
                // refresh go through the replacements.
                override fun onRead(offset: Long, size: Int, data: ByteArray) = try {
                    window.read(offset, data, size, media.size) { position, destination, length ->
                        graph.readRange(media, position, destination, length)
                    }
                } catch (e: GraphError) {
                    // An expired token gets one retry with a fresh one, as long as the item is unchanged
                    if (e.status != 401 && e.status != 403) throw e
                    val refreshed = OneDriveGraph(account.accessToken())
                    val fresh = refreshed.stream(remoteId)
                    // The refreshed item must have a non-blank revision and the same id, size and
                    // revision as before; otherwise bytes already served could come from a
                    // different version.
                    if (fresh.revision.isBlank() || fresh.size != media.size ||
                        fresh.id != media.id || fresh.revision != media.revision
                    ) {
                        throw IOException("OneDrive item changed during playback")
                    }
                    graph = refreshed
                    media = fresh
                    // Clearing the window before the repeated read makes it start afresh with the
                    // new graph and media.
                    window.clear()
                    window.read(offset, data, size, media.size) { position, destination, length ->
                        graph.readRange(media, position, destination, length)
                    }
                }

                // Runs when the client closes the descriptor.
                override fun onRelease() = window.clear()
            },
            Handler(thread.looper),
        )
    }

    override fun getType(uri: Uri): String? {
        val app = context ?: return null
        requireGalleryCaller(app)
        return runCatching {
            if (uri.pathSegments.firstOrNull() == "thumb") {
                indexedItem(app, uri, "thumb")
                "image/jpeg"
            } else indexedItem(app, uri).mime
        }.getOrNull()
    }

    /**
     * Returns exactly one row: DISPLAY_NAME gets the item's name, SIZE its size, and any other
     * requested column gets null.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val app = context ?: throw FileNotFoundException("Provider unavailable")
        requireGalleryCaller(app)
        val item = indexedItem(app, uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map {
                when (it) {
                    OpenableColumns.DISPLAY_NAME -> item.name
                    OpenableColumns.SIZE -> item.size
                    else -> null
                }
            })
        }
    }

    /**
     * Write operations are refused because the provider is read-only.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        throw UnsupportedOperationException()

    override fun shutdown() {
        // quitSafely lets messages already queued finish before the looper stops.
        thread.quitSafely()
        super.shutdown()
    }

    private fun itemId(uri: Uri, kind: String = "media"): String {
        if (uri.authority != AUTHORITY || uri.pathSegments.size != 2 || uri.pathSegments[0] != kind) {
            throw FileNotFoundException("Invalid media URI")
        }
        return uri.pathSegments[1].takeIf { it.isNotBlank() && it.length <= 300 }
            ?: throw FileNotFoundException("Invalid media ID")
    }

    /**
     * The catalog is opened and closed for each lookup, and a missing row becomes
     * FileNotFoundException.
     */
    private fun indexedItem(app: Context, uri: Uri, kind: String = "media") =
        CloudCatalog(app).use { it.findByRemoteId(itemId(uri, kind)) }
            ?: throw FileNotFoundException("Media is outside the Samsung Gallery catalog")

    companion object {
        const val AUTHORITY = "net.renvezo.galleryonedrive.stream"
        fun mediaUri(id: String): Uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY).appendPath("media").appendPath(id).build()

        fun thumbnailUri(id: String): Uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY).appendPath("thumb").appendPath(id).build()
    }
}
