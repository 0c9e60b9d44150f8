/*
 * One day's label, a millisecond timestamp and its item count.
 */
package net.renvezo.galleryonedrive

data class CatalogDay(
    val day: String,
    val takenMs: Long,
    val count: Int
)
