/*
 * An album's id, name and item count, with one CatalogItem as its cover.
 */
package net.renvezo.galleryonedrive

data class CatalogAlbum(
    val id: Int,
    val name: String,
    val count: Int,
    val cover: CatalogItem
)
