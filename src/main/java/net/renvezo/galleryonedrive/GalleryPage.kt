/*
 * Holds one page of items with a nullable next value and listedCount defaulting to items.size.
 */
package net.renvezo.galleryonedrive

data class GalleryPage(
        val items: List<GalleryChild>,
        val next: String?,
        val listedCount: Int = items.size
)
