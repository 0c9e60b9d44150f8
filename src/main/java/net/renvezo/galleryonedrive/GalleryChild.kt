/*
 * Value record of one child entry; mime, modified, taken and childCount may be null.
 */
package net.renvezo.galleryonedrive

data class GalleryChild(
    val id: String,
    val name: String,
    val mime: String?,
    val size: Long,
    val modified: String?,
    val taken: String?,
    val revision: String,
    val folder: Boolean,
    val childCount: Int?,
)
