/*
 * Holds a media document's URI, name and size, -1 when unknown.
 */
package net.renvezo.galleryonedrive

import android.net.Uri

data class LocalMedia(val uri: Uri, val name: String, val size: Long)
