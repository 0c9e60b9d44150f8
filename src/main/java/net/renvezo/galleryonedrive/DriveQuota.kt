/*
 * Holds used and total values, with data-class equality and copying.
 */
package net.renvezo.galleryonedrive

data class DriveQuota(val used: Long, val total: Long)
