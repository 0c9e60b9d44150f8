package net.renvezo.galleryonedrive

/**
 * Cloud albums that stay separate, and those folded into a local album, keyed by its bucket id.
 */
data class AlbumMergePlan(
    val separate: List<CloudAlbumCover>,
    val bindings: Map<Int, List<CloudAlbumCover>>
)
