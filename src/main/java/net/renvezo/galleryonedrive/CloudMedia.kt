/*
 * Metadata of one cloud media item: id, name, optional MIME type, size and revision.
 */
package net.renvezo.galleryonedrive

data class CloudMedia(
    val id: String,
    val name: String,
    val mime: String?,
    val size: Long,
    val revision: String
)
