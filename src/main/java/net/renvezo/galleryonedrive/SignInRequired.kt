/*
 * A distinct IOException with no message, so callers can catch it by type.
 */
package net.renvezo.galleryonedrive

import java.io.IOException

internal class SignInRequired : IOException()
