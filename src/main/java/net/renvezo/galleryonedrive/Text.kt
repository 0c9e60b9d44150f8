/*
 * Pairs an integer id with an argument list that is empty by default.
 */
package net.renvezo.galleryonedrive

internal data class Text(val id: Int, val args: List<Any?> = emptyList())
