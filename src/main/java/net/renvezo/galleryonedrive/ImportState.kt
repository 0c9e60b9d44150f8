/*
 * UI state of an import, idle with no message by default.
 */
package net.renvezo.galleryonedrive

internal data class ImportState(val busy: Boolean = false, val message: Text? = null)
