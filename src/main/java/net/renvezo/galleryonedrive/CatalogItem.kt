/*
 * One media file's ids, name, type, size, time and revision; the album defaults to 0 and null.
 */
package net.renvezo.galleryonedrive

data class CatalogItem(
    val fileId: Long,
    val remoteId: String,
    val name: String,
    val mime: String,
    val size: Long,
    val takenMs: Long,
    val revision: String,
    val albumId: Int = 0,
    val albumName: String? = null
)
