/*
 * Holds one snapshot of catalog and scan counters, all read in a single query by
 * CloudCatalog.progress.
 */
package net.renvezo.galleryonedrive

data class CatalogProgress(
    val mediaCount: Int,
    val albumCount: Int,
    val scanning: Boolean,
    val ready: Boolean,
    val folderMissing: Boolean,
    val foldersDone: Int,
    val foldersFound: Int,
    val foldersSkipped: Int,
    val itemsRead: Long,
    val itemsKnown: Long,
    val mediaFound: Long
)
