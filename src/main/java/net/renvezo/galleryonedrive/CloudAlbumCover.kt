/*
 * Pairs an album's id, name and count with one item's identifiers, type, size and time.
 */
package net.renvezo.galleryonedrive

data class CloudAlbumCover(
    val id: Int,
    val name: String,
    val count: Int,
    val coverId: Long,
    val remoteId: String,
    val mime: String,
    val size: Long,
    val takenMs: Long
)
