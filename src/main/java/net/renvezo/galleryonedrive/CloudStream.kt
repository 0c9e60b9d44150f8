/*
 * Same fields as CloudMedia, but with a required MIME type and a URL.
 */
package net.renvezo.galleryonedrive

import java.net.URL

data class CloudStream(
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    val revision: String,
    val url: URL
)
