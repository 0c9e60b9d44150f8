/*
 * Closed set of sync cases, so a when over it needs no else branch.
 */
package net.renvezo.galleryonedrive

sealed interface SyncItem {
    data class Download(val media: CloudMedia) : SyncItem
    data class Upload(val media: LocalMedia) : SyncItem
    data class Present(val key: String) : SyncItem
    data object Skip : SyncItem
}
