/*
 * Holds a folder's id, name and optional child count, null by default.
 */
package net.renvezo.galleryonedrive

data class GalleryFolder(val id: String, val name: String, val childCount: Int? = null)
