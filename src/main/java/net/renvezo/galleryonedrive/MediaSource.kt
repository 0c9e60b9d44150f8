/*
 * Holds a content Uri plus the metadata that MediaImporter.add reads.
 */
package net.renvezo.galleryonedrive

import android.net.Uri

data class MediaSource(
  val uri: Uri,
  val id: String,
  val name: String,
  val mime: String,
  val size: Long,
  val modified: Long,
)
