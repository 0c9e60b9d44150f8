/*
 * Tests the two content providers over a catalog built in @Before: CloudCatalogProvider, which
 * answers album, item, count, day and id queries while honouring BridgePreferences exclusions, and
 * CloudStreamProvider, which serves media bytes and thumbnails by drive id. Queries go through the
 * ContentResolver and come back from rows as lists of column-to-string maps, so order and exact
 * values are compared. Other tests check access by calling uid and system flag, token expiry and
 * item changes during a stream, recovery after a failed ranged fetch, and refusal of unsupported
 * URIs, projections and modes. Stream opens and reads run off the main thread through the fixture
 * while the test thread drains the main looper.
 */
package net.renvezo.galleryonedrive

import android.app.Application
import android.app.PendingIntent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.ParcelFileDescriptor.AutoCloseInputStream
import android.provider.OpenableColumns
import androidx.core.net.toUri
import androidx.work.ListenableWorker
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.time.Instant
import kotlin.random.Random
import net.renvezo.galleryonedrive.CloudCatalogProvider.Companion.ALBUMS
import net.renvezo.galleryonedrive.CloudCatalogProvider.Companion.COUNT
import net.renvezo.galleryonedrive.CloudCatalogProvider.Companion.DAYS
import net.renvezo.galleryonedrive.CloudCatalogProvider.Companion.IDS
import net.renvezo.galleryonedrive.CloudCatalogProvider.Companion.ITEMS
import net.renvezo.galleryonedrive.CloudCatalogProvider.Companion.find
import net.renvezo.galleryonedrive.CloudCatalogProvider.Companion.forAlbum
import net.renvezo.galleryonedrive.CloudFixture.Companion.GALLERY
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowPausedAsyncTask
import stubs.graph.MicrosoftCloud

@RunWith(RobolectricTestRunner::class)
class CloudProvidersTest {
    @get:Rule
    val fixture = CloudFixture()
    private val resolver get() = fixture.context.contentResolver
    private lateinit var big: File
    /**
     * Stream URI for big.png, built from the drive id MicrosoftCloud.id gives its path.
     */
    private val media = CloudStreamProvider.mediaUri(MicrosoftCloud.id("$GALLERY/Trip/big.png"))

    @Before
    fun catalog() {
        // The day argument seeds the JPEG and sets the file's last-modified day, so a.jpg, b.jpg
        // and big.png fall on days 1, 2 and 3.
        put("Beach/a.jpg", 1)
        put("Beach/b.jpg", 2)
        // big.png is 600,000 random bytes with a png name, enough for ranged reads across a large
        // file.
        big = put("Trip/big.png", 3, Random(3).nextBytes(600_000))
        // Documents lies outside the gallery, so this file is not cataloged, and the stream
        // provider must refuse its id.
        fixture.put("Documents/outside.jpg")
        assertTrue(fixture.signIn())
        assertEquals(ListenableWorker.Result.success(), fixture.refresh())
        Robolectric.setupContentProvider(CloudCatalogProvider::class.java, CloudCatalogProvider.AUTHORITY)
        Robolectric.setupContentProvider(CloudStreamProvider::class.java, CloudStreamProvider.AUTHORITY)
    }

    @Test
    fun galleryOpensCloudPhoto() {
        val item = rows(ITEMS).single { it["name"] == "big.png" }
        val uri = CloudStreamProvider.mediaUri(item.getValue("remote_id"))
        val bytes = big.readBytes()
        // The channel is moved back after a full read, so the descriptor must support seeking; the
        // slice from 300,001 until 305,001 is 5,000 bytes.
        AutoCloseInputStream(resolver.openFileDescriptor(uri, "r")).use { input ->
            assertArrayEquals(bytes, input.readBytes())
            input.channel.position(300_001)
            assertArrayEquals(bytes.copyOfRange(300_001, 305_001), input.readNBytes(5_000))
        }
        val thumb = CloudStreamProvider.thumbnailUri(item.getValue("remote_id"))
        // Robolectric's pipe is a file, so the writer must finish before the read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
        val jpeg = AutoCloseInputStream(resolver.openFileDescriptor(thumb, "r")).use { it.readBytes() }
        assertArrayEquals(MicrosoftCloud.thumbnail(big), jpeg)
        // A query on the media URI returns one OpenableColumns row with the name and byte size as
        // text.
        assertEquals(listOf(mapOf(OpenableColumns.DISPLAY_NAME to "big.png", OpenableColumns.SIZE to "600000")), rows(uri))
        assertEquals("image/png", resolver.getType(uri))
        assertEquals("image/jpeg", resolver.getType(thumb))
    }

    @Test
    fun catalogAnswersEachPathForAlbumsAndExclusions() {
        // Albums come as Beach then Trip, each with its count and a cover file_id; Beach's cover
        // is b.jpg, the later of its two photos.
        val albums = rows(ALBUMS)
        assertEquals(listOf("Beach 2 b.jpg", "Trip 1 big.png"), albums.map { "${it["album_name"]} ${it["count"]} ${name(it["file_id"])}" })
        val beach = albums[0].getValue("album_id").toInt()
        val trip = albums[1].getValue("album_id").toInt()
        // ITEMS lists the newest first (big.png, b.jpg, a.jpg); page with limit 1 and offset 1
        // skips one row and keeps the next.
        assertEquals(listOf("big.png", "b.jpg", "a.jpg"), names(ITEMS))
        assertEquals(listOf("b.jpg"), names(page(ITEMS, 1, 1)))
        assertEquals(listOf("a.jpg"), names(page(forAlbum(ITEMS, beach), 1, 1)))
        assertEquals(listOf(mapOf("name" to "a.jpg", "size" to "${File(fixture.root, "$GALLERY/Beach/a.jpg").length()}")),
            rows(page(forAlbum(ITEMS, beach), 1, 1), "name", "size"))
        assertEquals(listOf(mapOf("count" to "3")), rows(COUNT))
        assertEquals(listOf(mapOf("count" to "2")), rows(forAlbum(COUNT, beach)))
        // DAYS groups items per day, newest first, with a count for each day.
        assertEquals(listOf("2024-07-03 1", "2024-07-02 1", "2024-07-01 1"), rows(DAYS).map { "${it["day"]} ${it["count"]}" })
        assertEquals(listOf("2024-07-03"), rows(forAlbum(DAYS, trip), "day").map { it["day"] })
        // IDS follows the same order as ITEMS, so for Beach only big.png's id, the first, is
        // dropped.
        val ids = rows(ITEMS).map { it.getValue("file_id").toLong() }
        assertEquals(ids.map(Long::toString), rows(IDS, "file_id").map { it["file_id"] })
        assertEquals(ids.drop(1).map(Long::toString), rows(forAlbum(IDS, beach), "file_id").map { it["file_id"] })
        // find keeps only ids the catalog has, so 7 yields nothing; the result is compared as a
        // set because argument order is not kept.
        assertEquals(setOf("big.png", "a.jpg"), names(find(listOf(ids[2], ids[0], 7L))).toSet())
        assertEquals(listOf("b.jpg"), names(find(ids[1])))
        assertEquals(listOf<String>(), names(find(7L)))
        // Directory and single-item MIME types differ only in the cursor.dir and cursor.item
        // prefixes.
        assertEquals("vnd.android.cursor.dir/vnd.galleryonedrive.media", resolver.getType(ITEMS))
        assertEquals("vnd.android.cursor.item/vnd.galleryonedrive.media", resolver.getType(find(ids[0])))

        // Excluding Beach hides its album, items, days and ids on every path, including explicit
        // find by id, and its count becomes 0 instead of an error.
        BridgePreferences(fixture.context).excludedAlbums = setOf(beach)
        assertEquals(listOf("Trip"), rows(ALBUMS).map { it["album_name"] })
        assertEquals(listOf("big.png"), names(ITEMS))
        assertEquals(listOf<String>(), names(forAlbum(ITEMS, beach)))
        assertEquals(listOf(mapOf("count" to "1")), rows(COUNT))
        assertEquals(listOf(mapOf("count" to "0")), rows(forAlbum(COUNT, beach)))
        assertEquals(listOf("2024-07-03"), rows(DAYS, "day").map { it["day"] })
        // IDS accepts taken_ms together with file_id in the projection.
        assertEquals(listOf(ids[0].toString()), rows(IDS, "taken_ms", "file_id").map { it["file_id"] })
        assertEquals(listOf("big.png"), names(find(ids)))
        assertEquals(listOf<String>(), names(find(ids[1])))
    }

    @Test
    fun onlyThisAppAndTheSystemGalleryMayCall() {
        // One call per provider entry point, across both providers; each must throw
        // SecurityException for a caller that is neither this app nor the system gallery.
        val entries = listOf<() -> Any?>(
            { rows(COUNT) }, { resolver.getType(ITEMS) }, ::ticket,
            { resolver.openFileDescriptor(media, "r")!!.close() }, { resolver.getType(media) }, { rows(media) },
        )
        fun refused() = entries.forEach { assertThrows(SecurityException::class.java) { it() } }
        // Installs the gallery package under uid 10,321 with the given flags; only with
        // FLAG_SYSTEM does that uid pass.
        fun gallery(flags: Int) = shadowOf(fixture.context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.sec.android.gallery3d"
            applicationInfo = ApplicationInfo().also { it.packageName = packageName; it.uid = 10_321; it.flags = flags }
        })
        // Uid 10,321 is refused before any package owns it.
        ShadowBinder.setCallingUid(10_321)
        refused()
        gallery(ApplicationInfo.FLAG_SYSTEM)
        entries.forEach { it() }
        // The settings ticket is an immutable PendingIntent that starts BridgeSettingsActivity; a
        // second send throws CanceledException.
        val ticket = ticket()
        assertTrue(ticket.isImmutable)
        ticket.send()
        val started = shadowOf(fixture.context as Application).nextStartedActivity
        assertEquals(BridgeSettingsActivity::class.java.name, started.component!!.className)
        assertThrows(PendingIntent.CanceledException::class.java) { ticket.send() }
        // Another uid is refused even with the system package installed, and a non-system install
        // under the right uid is refused too.
        ShadowBinder.setCallingUid(10_322)
        refused()
        ShadowBinder.setCallingUid(10_321)
        gallery(0)
        refused()
    }

    @Test
    fun expiredTokenGetsOneRetryUnlessTheItemChanged() {
        // Signing in again after disconnect, with expiresIn set to 30 on the cloud, gives this
        // stream tokens that expireTokens can invalidate mid-read.
        MicrosoftAccount(fixture.context).disconnect()
        fixture.cloud.expiresIn = 30
        assertTrue(fixture.signIn())
        val bytes = big.readBytes()
        openMedia().use { input ->
            assertArrayEquals(bytes.copyOfRange(0, 1_000), input.readAt(0))
            // After expiry the next ranged read still succeeds, costing exactly one extra token
            // request.
            fixture.cloud.expireTokens()
            val tokens = fixture.cloud.tokenRequests.get()
            assertArrayEquals(bytes.copyOfRange(400_000, 401_000), input.readAt(400_000))
            assertEquals(tokens + 1, fixture.cloud.tokenRequests.get())
            // Reversing the bytes changes the item on the drive, so after another expiry the read
            // throws the item-changed IOException.
            big.writeBytes(bytes.reversedArray())
            fixture.cloud.expireTokens()
            val error = assertThrows(IOException::class.java) { input.readAt(0) }
            assertEquals("OneDrive item changed during playback", error.message)
        }
    }

    @Test
    fun readAfterAFailedFetchGetsTheDrivesBytes() {
        val bytes = big.readBytes()
        openMedia().use { input ->
            assertArrayEquals(bytes.copyOfRange(500_000, 501_000), input.readAt(500_000))
            // A 503 on the item fails one read; once cleared, a read at another offset returns the
            // drive's bytes, so the failure does not stick to the stream.
            fixture.cloud.failures["$GALLERY/Trip/big.png"] = 503
            assertThrows(IOException::class.java) { input.readAt(100_000) }
            fixture.cloud.failures.clear()
            assertArrayEquals(bytes.copyOfRange(150_000, 151_000), input.readAt(150_000))
        }
    }

    @Test
    fun refusesWhatTheProvidersDoNotServe() {
        // Each case must throw IllegalArgumentException: album ids just outside
        // FIRST_CLOUD_ALBUM_ID..LAST_CLOUD_ALBUM_ID, a column the path does not offer, 501 ids in
        // one find, and an unknown path.
        for ((uri, projection) in listOf(
            forAlbum(ITEMS, FIRST_CLOUD_ALBUM_ID - 1) to null,
            forAlbum(find(1L), LAST_CLOUD_ALBUM_ID + 1) to null,
            ALBUMS to arrayOf("album_name"),
            COUNT to arrayOf("file_id"),
            DAYS to arrayOf("name"),
            IDS to arrayOf("name"),
            ITEMS to arrayOf("secret"),
            find(List(501) { it.toLong() }) to null,
            "content://${CloudCatalogProvider.AUTHORITY}/other".toUri() to null,
        )) assertThrows(IllegalArgumentException::class.java) { resolver.query(uri, projection, null, null, null) }

        val outside = MicrosoftCloud.id("Documents/outside.jpg")
        val stream = "content://${CloudStreamProvider.AUTHORITY}"
        // Opens must throw FileNotFoundException for write, read-write and truncate modes, ids
        // outside the catalog, extra or unknown path segments, a blank id and a 301-character id.
        for ((uri, mode) in listOf(
            media to "w", media to "rw", media to "rt",
            CloudStreamProvider.mediaUri(outside) to "r", CloudStreamProvider.thumbnailUri(outside) to "r",
            "$stream/media/$outside/x".toUri() to "r", "$stream/other/$outside".toUri() to "r",
            "$stream/media/%20".toUri() to "r", CloudStreamProvider.mediaUri("x".repeat(301)) to "r",
        )) assertThrows(FileNotFoundException::class.java) { resolver.openFileDescriptor(uri, mode) }
        // getType returns null for an unknown id, while a query on the same URI throws.
        assertNull(resolver.getType(CloudStreamProvider.mediaUri(outside)))
        assertThrows(FileNotFoundException::class.java) { rows(CloudStreamProvider.mediaUri(outside)) }
    }

    /**
     * Dates each gallery file by the day argument, which also seeds its default JPEG.
     */
    private fun put(path: String, day: Int, bytes: ByteArray = CloudFixture.jpeg(day)) =
        fixture.put("$GALLERY/$path", bytes).apply { setLastModified(Instant.parse("2024-07-0${day}T12:00:00Z").toEpochMilli()) }

    /** Opens the big photo's stream off the main thread, as a player does. */
    private fun openMedia() = fixture.offMain { AutoCloseInputStream(resolver.openFileDescriptor(media, "r")) }

    /** Reads 1,000 bytes at offset off the main thread. */
    private fun AutoCloseInputStream.readAt(offset: Int) = fixture.offMain { channel.position(offset.toLong()); readNBytes(1_000) }

    /**
     * call on ALBUMS with OPEN_SETTINGS returns a Bundle holding the PendingIntent under
     * SETTINGS_TICKET.
     */
    private fun ticket() = resolver.call(ALBUMS, CloudCatalogProvider.OPEN_SETTINGS, null, null)!!
        .getParcelable(CloudCatalogProvider.SETTINGS_TICKET, PendingIntent::class.java)!!

    /**
     * limit and offset are passed as query parameters on the URI.
     */
    private fun page(uri: Uri, limit: Int, offset: Int) = uri.buildUpon()
        .appendQueryParameter("limit", "$limit").appendQueryParameter("offset", "$offset").build()

    /**
     * Resolves a file_id to its one name, failing if the id matches zero or several rows.
     */
    private fun name(fileId: String?) = names(find(fileId!!.toLong())).single()

    private fun names(uri: Uri) = rows(uri, "name").map { it.getValue("name") }

    /**
     * An empty projection is sent as null, which by ContentResolver convention asks for the
     * provider's default columns; every value is read as a string.
     */
    private fun rows(uri: Uri, vararg projection: String): List<Map<String, String>> =
        resolver.query(uri, if (projection.isEmpty()) null else arrayOf(*projection), null, null, null)!!.use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.columnNames.associateWith { cursor.getString(cursor.getColumnIndex(it)) }) }
        }
}
