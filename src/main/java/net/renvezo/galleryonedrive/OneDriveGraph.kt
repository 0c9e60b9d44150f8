/*
 * Wraps Microsoft Graph drive calls made with one bearer token: looking up the drive and its
 * quota, finding a gallery folder, listing folder children page by page, downloading, reading
 * thumbnails and byte ranges, and uploading in chunks. Every metadata call goes through json,
 * which uses connection; connection adds the token only for graph.microsoft.com under /v1.0/.
 * Downloads and uploads go to URLs that Graph returns, without the token. The caller must call
 * stream before readRange, because the CloudStream it returns holds the checked download URL and
 * the size that readRange relies on.
 */
package net.renvezo.galleryonedrive

import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

private val MIME = Regex("(image|video)/[a-z0-9][a-z0-9.+-]{0,60}")

/**
 * Returns null when neither the supplied type nor the extension gives an image or video type.
 */
fun mediaMime(supplied: String, name: String) = supplied.substringBefore(';').trim().lowercase()
    .takeIf(MIME::matches)
    ?: MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()).orEmpty()
        .takeIf(MIME::matches)

/**
 * openConnection is the only way connections are made, so another factory can be passed in; the
 * default casts URL.openConnection to HttpURLConnection.
 */
internal class OneDriveGraph(
    private val token: String,
    private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }
) {

    fun driveId(): String = json("$BASE/me/drive?\$select=id").getString("id")

    // Builds DriveQuota from the used and total values of the drive's quota object; a missing
    // field throws from getLong.
    fun quota(): DriveQuota = json("$BASE/me/drive?\$select=quota").getJSONObject("quota").let {
        DriveQuota(it.getLong("used"), it.getLong("total"))
    }

    // Tries up to six paths, each name under each of three locations, and returns the first one
    // that is a folder; a child count that is missing or negative becomes null.
    fun galleryFolder(): GalleryFolder? {
        // Try the known gallery sync folder names under each candidate location
        val names = listOf("Galaxy Gallery", "Samsung Gallery")
        for (name in names) for (path in listOf("画像/$name", "Pictures/$name", name)) {
            try {
                val item = folderRecord(path)
                val folder = checkNotNull(item.optJSONObject("folder"))
                return GalleryFolder(
                    item.getString("id"),
                    item.optString("name", name),
                    folder.optInt("childCount", -1).takeIf { it >= 0 }
                )
            } catch (ex: GraphError) {
                // Only a 404 moves on to the next candidate path; any other Graph status ends the
                // search by rethrowing.
                if (ex.status != 404) throw ex
            }
        }
        return null
    }

    // A non-null link is requested exactly as given, so callers pass the nextLink from the
    // previous page; otherwise the first page of up to 200 children is fetched.
    fun galleryChildren(parent: String, link: String?): GalleryPage {
        val root = json(link ?: item(parent) +
            "/children?\$select=id,name,folder,file,size,lastModifiedDateTime,photo,eTag&\$top=200")
        val value = root.getJSONArray("value")
        val items = buildList {
        for (i in 0 until value.length()) {
            val item = value.getJSONObject(i)
            val name = item.optString("name")
            // Entries with remoteItem are left out of the page.
            if (item.has("remoteItem")) continue
            val folder = item.optJSONObject("folder")
            val file = item.optJSONObject("file")
            add(GalleryChild(
                item.getString("id"), name,
                file?.optString("mimeType")?.let { mediaMime(it, name) },
                item.optLong("size", -1),
                item.optString("lastModifiedDateTime"),
                item.optJSONObject("photo")?.optString("takenDateTime"),
                item.optString("eTag"), folder != null,
                folder?.optInt("childCount", -1)?.takeIf { it >= 0 }
            ))
        }
        }
        // The last value is the raw entry count, including skipped remote entries, so it can be
        // larger than items.size; a blank nextLink means there are no more pages.
        return GalleryPage(items, root.optString("@odata.nextLink").ifBlank { null }, value.length())
    }

    fun folder(path: String): String = folderRecord(path).getString("id")

    private fun folderRecord(path: String): JSONObject {
        // Each path segment is encoded separately so the slashes stay, e.g. "Pictures/Galaxy
        // Gallery" becomes "Pictures/Galaxy%20Gallery".
        val encoded = path.split('/').joinToString("/") { Uri.encode(it) }
        val item = json("$BASE/me/drive/root:/$encoded?\$select=id,name,folder")
        // An item without a folder facet is rejected with an IOException rather than a GraphError.
        return item.takeIf { it.optJSONObject("folder") != null } ?: throw IOException("OneDrive folder required")
    }

    // Follows nextLink pages and collects every child into one list.
    fun children(parent: String): List<CloudMedia> {
        val result = mutableListOf<CloudMedia>()
        var link = "${item(parent)}/children?\$select=id,name,file,size,eTag&\$top=200"
        // At most 100 pages of 200 items, so up to 20,000 entries, are read before giving up.
        repeat(100) {
            val root = json(link)
            val values = root.getJSONArray("value")
            for (i in 0 until values.length()) {
                val item = values.getJSONObject(i)
                val file = item.optJSONObject("file")
                val name = item.getString("name")
                result.add(CloudMedia(
                    item.getString("id"), name, file?.optString("mimeType")?.let { mediaMime(it, name) },
                    item.optLong("size", -1), item.optString("eTag")))
            }
            // An empty nextLink ends paging and returns the list built so far.
            link = root.optString("@odata.nextLink").ifEmpty { return result }
        }
        throw IOException("OneDrive album has too many entries")
    }

    fun stream(itemId: String): CloudStream {
        val item = json(item(itemId))
        val name = item.getString("name")
        val mime = item.optJSONObject("file")?.optString("mimeType")?.let { mediaMime(it, name) }
            ?: throw IOException("Not a photo or video")
        // The file must have a non-negative size, because readRange clips its reads against it.
        val size = item.getLong("size").takeIf { it >= 0 } ?: throw IOException("Invalid OneDrive file size")
        // The download URL must be https without user info; readRange later opens it directly.
        val url = URL(item.getString("@microsoft.graph.downloadUrl")).takeIf { it.protocol == "https" && it.userInfo == null }
            ?: throw IOException("Invalid OneDrive download URL")
        return CloudStream(item.getString("id"), name, mime, size, item.optString("eTag"), url)
    }

    fun thumbnailUrl(itemId: String): URL {
        val root = json(item(itemId) + "/thumbnails/0/medium")
        return URL(root.getString("url")).takeIf { it.protocol == "https" && it.userInfo == null }
            ?: throw IOException("Invalid thumbnail URL")
    }

    // Copies a thumbnail into output with a 2 MiB (2,097,152 byte) limit. The limit is checked
    // against the declared length, which is -1 when unknown, and again against the bytes actually
    // counted.
    fun readThumbnail(url: URL, output: OutputStream) {
        val connection = connection(url.toString(), graph = false)
        try {
            if (connection.responseCode != 200) throw GraphError(connection.responseCode)
            if (connection.contentLengthLong > 2 * 1024 * 1024) throw IOException("Thumbnail too large")
            var total = 0
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    if (total > 2 * 1024 * 1024) throw IOException("Thumbnail too large")
                    output.write(buffer, 0, read)
                }
            }
        } finally { connection.disconnect() }
    }

    // Reads at most requested bytes starting at offset into the start of output and returns how
    // many arrived, which can be fewer if the body ends early.
    fun readRange(
        stream: CloudStream,
        offset: Long,
        output: ByteArray,
        requested: Int
    ): Int {
        require(offset >= 0 && requested >= 0 && requested <= output.size)
        if (requested == 0 || offset >= stream.size) return 0
        // Example: size 120, offset 100, requested 50 gives length 20 and the header Range
        // bytes=100-119.
        val length = minOf(requested.toLong(), stream.size - offset).toInt()
        // Opens stream.url directly instead of through connection, so no Authorization header is
        // sent.
        val connection = openConnection(stream.url).apply {
            connectTimeout = 15_000; readTimeout = 45_000; instanceFollowRedirects = false
            setRequestProperty("Range", "bytes=$offset-${offset + length - 1}")
        }
        try {
            val status = connection.responseCode
            // A plain 200 is accepted only when the whole file is requested from offset 0, since
            // the body is then the same as the range.
            if (status != 206 && !(status == 200 && offset == 0L && length.toLong() == stream.size)) {
                throw GraphError(status)
            }
            if (status == 206) {
                // For the example above, the expected header is "bytes 100-119/120".
                val expected = "bytes $offset-${offset + length - 1}/${stream.size}"
                if (connection.getHeaderField("Content-Range") != expected) throw IOException("Invalid range response")
            }
            var total = 0
            connection.inputStream.use { input ->
                while (total < length) {
                    val read = input.read(output, total, length - total)
                    if (read < 0) break
                    total += read
                }
            }
            return total
        } finally { connection.disconnect() }
    }

    // Follows up to five redirects by hand; only the first request goes to Graph with the token.
    fun open(media: CloudMedia): InputStream {
        var url = item(media.id) + "/content"
        var first = true
        repeat(5) {
            val connection = connection(url, first)
            try {
                when (connection.responseCode) {
                    // On 200 the caller owns the connection, and closing the returned stream also
                    // disconnects it.
                    200 -> return object : FilterInputStream(connection.inputStream) {
                        override fun close() { try { super.close() } finally { connection.disconnect() } }
                    }
                    301, 302, 303, 307, 308 -> {
                        val target = connection.getHeaderField("Location") ?: throw GraphError(connection.responseCode)
                        connection.disconnect()
                        // Location is resolved against the current URL, so relative targets work.
                        url = URL(URL(url), target).toString()
                        // Redirect targets are download hosts, so no Graph token is sent there
                        first = false
                    }
                    else -> throw GraphError(connection.responseCode)
                }
            } catch (ex: Exception) { connection.disconnect(); throw ex }
        }
        throw IOException("Too many download redirects")
    }

    // Uploads through a Graph upload session in chunks; checkActive runs before each chunk and can
    // stop the upload by throwing.
    fun upload(parent: String, media: LocalMedia, input: InputStream, checkActive: () -> Unit) {
        // The conflict behaviour "fail" makes Graph refuse the upload when an item of the same
        // name already exists, instead of replacing it.
        val body = JSONObject().put("item", JSONObject()
            .put("@microsoft.graph.conflictBehavior", "fail").put("name", media.name))
        val session = json("${item(parent)}:/${Uri.encode(media.name)}:/createUploadSession", body)
        val uploadUrl = session.getString("uploadUrl")
        // With a size of 0 the buffer is empty and the loop never runs, so no PUT is sent.
        val buffer = ByteArray(minOf(CHUNK.toLong(), media.size).toInt())
        var offset = 0L
        while (offset < media.size) {
            checkActive()
            // Example: 26,214,400 bytes goes as chunks of 10,485,760, 10,485,760 and 5,242,880
            // bytes.
            val length = minOf(buffer.size.toLong(), media.size - offset).toInt()
            var total = 0
            while (total < length) {
                val read = input.read(buffer, total, length - total)
                if (read < 0) throw IOException("Local file changed during upload")
                total += read
            }
            val last = offset + length == media.size
            // An extra byte after the expected size means the file grew while it was being read.
            if (last && input.read() != -1) throw IOException("Local file changed during upload")
            val connection = connection(uploadUrl, false)
            try {
                connection.requestMethod = "PUT"; connection.doOutput = true
                connection.setFixedLengthStreamingMode(length)
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                // First chunk of the example: "bytes 0-10485759/26214400".
                connection.setRequestProperty("Content-Range", "bytes $offset-${offset + length - 1}/${media.size}")
                connection.outputStream.use { it.write(buffer, 0, length) }
                val status = connection.responseCode
                // Because && binds tighter than ||, middle chunks must get 202 and the last chunk
                // must get 200 or 201.
                if (last && status !in setOf(200, 201) || !last && status != 202) throw GraphError(status)
            } finally { connection.disconnect() }
            offset += length
        }
    }

    // Sends a POST with a JSON body when body is given, otherwise a GET, and parses the whole
    // response as one JSONObject; any non-2xx status becomes GraphError.
    private fun json(endpoint: String, body: JSONObject? = null): JSONObject {
        val connection = connection(endpoint, graph = true)
        try {
            if (body != null) {
                connection.requestMethod = "POST"; connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            if (connection.responseCode !in 200..299) throw GraphError(connection.responseCode)
            return connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } finally { connection.disconnect() }
    }

    private fun connection(endpoint: String, graph: Boolean): HttpURLConnection {
        val url = URL(endpoint)
        // Every request must be https without user info, whether or not it goes to Graph.
        require(url.protocol == "https" && url.userInfo == null)
        // The bearer token may only be sent to the Graph API itself
        if (graph) require(url.host.equals("graph.microsoft.com", true) &&
            url.port in listOf(-1, 443) && url.path.startsWith("/v1.0/"))
        return openConnection(url).apply {
            // Automatic redirects are off, so open can remove the token before following a
            // redirect.
            connectTimeout = 15_000; readTimeout = 45_000; instanceFollowRedirects = false
            if (graph) setRequestProperty("Authorization", "Bearer $token")
        }
    }

    // The id is encoded so it cannot change the path.
    private fun item(id: String) = "$BASE/me/drive/items/${Uri.encode(id)}"
    companion object {
        private const val BASE = "https://graph.microsoft.com/v1.0"
        /**
         * 320 × 32 × 1024 = 10,485,760 bytes, which is 32 blocks of 320 KiB.
         */
        private const val CHUNK = 320 * 32 * 1024
    }
}
