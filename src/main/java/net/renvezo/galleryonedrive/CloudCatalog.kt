package net.renvezo.galleryonedrive

// Bounds of the album id range used for cloud albums.
const val FIRST_CLOUD_ALBUM_ID = 1_987_340_902
/**
 * Counting both ends, the range spans 12,659,098 ids, all below Int.MAX_VALUE.
 */
const val LAST_CLOUD_ALBUM_ID = 1_999_999_999
