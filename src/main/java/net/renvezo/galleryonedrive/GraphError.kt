/*
 * IOException carrying the HTTP status that Microsoft Graph returned, put into its message.
 */
package net.renvezo.galleryonedrive

import java.io.IOException

class GraphError(val status: Int) : IOException("Microsoft Graph returned HTTP $status")
