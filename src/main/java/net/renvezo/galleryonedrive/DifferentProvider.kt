/*
 * A message-less IOException subtype that callers can catch on its own.
 */
package net.renvezo.galleryonedrive

import java.io.IOException

class DifferentProvider : IOException()
