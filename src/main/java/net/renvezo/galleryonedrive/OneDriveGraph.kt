package net.renvezo.galleryonedrive

import android.webkit.MimeTypeMap

private val MIME = Regex("(image|video)/[a-z0-9][a-z0-9.+-]{0,60}")

/**
 * Returns null when neither the supplied type nor the extension gives an image or video type.
 */
fun mediaMime(supplied: String, name: String) = (supplied.trim().lowercase()
    .takeIf { it.isNotEmpty() && it != "application/octet-stream" }
    ?: MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()).orEmpty())
    .takeIf(MIME::matches)
