/*
 * Holds an id together with a takenMs value, with data-class equality.
 */
package net.renvezo.galleryonedrive

data class DatedId(val id: Long, val takenMs: Long)
