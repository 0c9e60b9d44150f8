/*
 * Copies a media item into the shared MediaStore image or video collection and remembers each copy
 * in a small SQLite table. add hashes the item's identity into a key and checks History for an
 * earlier import. It then inserts a pending row, records it, streams the bytes and clears
 * IS_PENDING to publish. If a run leaves a pending row behind, the next add with the same key
 * deletes it before retrying. The importer owns the History database and must be closed after use.
 */
package net.renvezo.galleryonedrive

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.MediaStore
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

class MediaImporter(
  context: Context,
  private val path: String = ALBUM_PATH,
) : AutoCloseable {
  private val resolver = context.contentResolver
  private val history = History(context.applicationContext)

  fun add(source: MediaSource): Boolean =
    add(source.id, source.name, source.mime, source.size, source.modified) {
      // A null stream becomes an IOException so the failure path in add handles it.
      resolver.openInputStream(source.uri) ?: throw IOException("Source unavailable")
    }

  fun add(
    id: String,
    name: String,
    mime: String,
    size: Long,
    modified: Long,
    open: () -> InputStream,
  ): Boolean {
    // A non-default path is prefixed to the id, so the same item imported under two paths gets two
    // separate records.
    val key = fingerprint(if (path == ALBUM_PATH) id else "$path:$id", size, modified)
    val imported = history.find(key)
    if (imported != null) {
      // Already published: skip. Still pending: drop the leftover. Gone: forget it.
      val pending = queryPending(imported)
      if (pending == false) return false
      if (pending == true) resolver.delete(imported, null, null)
      history.remove(key)
    }

    val collection =
      if (mime.startsWith("image/")) {
        // Only an image/ prefix selects images; every other mime type goes to the video
        // collection.
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
      } else {
        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
      }
    var uri: Uri? = null
    return try {
      uri =
        resolver.insert(
          collection,
          ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, cleanName(name))
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, path)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
          },
        ) ?: throw IOException("Could not create media")
      // Recorded before copying, so a crash mid-copy still leaves a key that lets the next add
      // find and delete the pending row.
      history.record(key, uri)
      val copied =
        open().use { input ->
          resolver.openOutputStream(uri, "w")?.use { output ->
            var count = 0L
            val buffer = ByteArray(1 shl 16)
            while (true) {
              // Checked before each read, so a cancelled thread stops within one 64 KiB chunk.
              if (Thread.currentThread().isInterrupted) throw IOException("Import cancelled")
              val read = input.read(buffer)
              if (read < 0) break
              count += read
              // Aborts as soon as more bytes than declared arrive, instead of after the whole
              // stream is read.
              if (size > 0 && count > size) throw IOException("Source size changed")
              output.write(buffer, 0, read)
            }
            count
          } ?: throw IOException("Destination unavailable")
        }
      // A size of 0 skips the length check, but an empty copy is always rejected.
      if (copied == 0L || size > 0 && copied != size) throw IOException("Incomplete file")
      val published =
        resolver.update(
          uri,
          ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
          null,
          null,
        )
      if (published != 1) throw IOException("Could not publish media")
      true
    } catch (e: Exception) {
      // Deletes only a row that is still pending, so a published item is never removed; cleanup
      // errors are swallowed and the original exception is rethrown.
      if (uri != null && runCatching { queryPending(uri) }.getOrNull() == true) {
        runCatching { resolver.delete(uri, null, null) }
      }
      throw e
    }
  }

  private fun queryPending(uri: Uri): Boolean? =
    resolver.query(uri, arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)?.use {
      // An empty cursor yields null, which add treats as a missing item.
      if (it.moveToFirst()) it.getInt(0) != 0 else null
    }

  override fun close() = history.close()

  private class History(context: Context) :
    SQLiteOpenHelper(context, "imports.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
      db.execSQL("CREATE TABLE imports (fingerprint TEXT PRIMARY KEY, media_uri TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun find(key: String): Uri? =
      readableDatabase
        .query("imports", arrayOf("media_uri"), "fingerprint = ?", arrayOf(key), null, null, null)
        .use { if (it.moveToFirst()) Uri.parse(it.getString(0)) else null }

    fun remove(key: String) {
      writableDatabase.delete("imports", "fingerprint = ?", arrayOf(key))
    }

    // insertOrThrow fails on a duplicate fingerprint; add removes any old key before reaching
    // this.
    fun record(key: String, uri: Uri) {
      writableDatabase.insertOrThrow(
        "imports",
        null,
        ContentValues().apply {
          put("fingerprint", key)
          put("media_uri", uri.toString())
        },
      )
    }
  }

  companion object {
    const val ALBUM_PATH = "Pictures/OneDrive Albums/"
    private val invalid = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

    internal fun cleanName(value: String): String {
      // For example, a 100-character name ending in .jpg becomes its first 69 characters plus
      // .jpg, which is 73 characters.
      val name = value.replace(invalid, "_").trim().ifBlank { "OneDrive" }
      if (name.length <= 80) return name
      val ext = name.substringAfterLast('.', "").takeLast(10)
      return if (ext.isNotEmpty()) {
        "${name.take(69.coerceAtMost(name.length))}.$ext"
      } else {
        name.take(80)
      }
    }

    /**
     * The length prefix keeps id boundaries unambiguous when the id contains colons.
     */
    internal fun fingerprint(id: String, size: Long, modified: Long): String =
      MessageDigest.getInstance("SHA-256")
        .digest("${id.length}:$id:$size:$modified".toByteArray())
        .joinToString("") { "%02x".format(it) }
  }
}
