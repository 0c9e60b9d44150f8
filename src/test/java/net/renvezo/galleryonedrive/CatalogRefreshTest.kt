/*
 * Runs CloudCatalogWorker one attempt at a time through the fixture and checks what it leaves
 * behind: provider rows, progress counters, the status text from catalogStatus, and the Result
 * returned for each account, network and server condition. Each test puts files under a gallery
 * path, sets per-path HTTP failures on the cloud, calls refresh, and then reads CloudCatalog
 * directly in short use blocks. The tests depend on progress kept between runs, so a retried run
 * resumes where the previous attempt stopped and later runs pick up renames, edits and deletions.
 */
package net.renvezo.galleryonedrive

import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.ListenableWorker.Result
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.android.AndroidKeyStore
import stubs.graph.MicrosoftCloud

@RunWith(RobolectricTestRunner::class)
class CatalogRefreshTest {
    @get:Rule
    val fixture = CloudFixture()
    private val context get() = fixture.context
    private val gallery = CloudFixture.GALLERY

    /**
     * Each helper opens and closes its own CloudCatalog, so every read starts fresh after the last
     * worker run.
     */
    private fun progress() = CloudCatalog(context).use { it.progress() }

    private fun names() = CloudCatalog(context).use { catalog -> catalog.items().map { it.name }.sorted() }

    /**
     * Status text for a worker that is not running, queued or failed, so it depends on progress
     * alone.
     */
    private fun status(progress: CatalogProgress) = context.catalogStatus(progress, running = false, queued = false, failed = false)

    @Test
    fun workerCatalogsGalleryForProvider() {
        // notes.txt is not media, so this gives five media items in two albums.
        for (name in listOf("Trip/a.jpg", "Trip/b.jpg", "Trip/c.mp4", "Trip/notes.txt", "Home/d.jpg", "Home/e.png")) {
            fixture.put("$gallery/$name")
        }
        // A page size of 2 makes the worker follow several listing pages for the Trip folder.
        fixture.cloud.pageSize = 2
        assertTrue(fixture.signIn())
        // Counts change notifications on ITEMS and its descendants to show that the refresh
        // notifies observers.
        val changes = AtomicInteger()
        context.contentResolver.registerContentObserver(CloudCatalogProvider.ITEMS, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                changes.incrementAndGet()
            }
        })
        assertEquals(Result.success(), fixture.refresh())
        assertTrue(changes.get() > 0)

        val albums = context.contentResolver.query(CloudCatalogProvider.ALBUMS, null, null, null, null)!!.use {
            // Columns 1 and 2 of ALBUMS are read as album name and item count.
            buildMap { while (it.moveToNext()) put(it.getString(1), it.getInt(2)) }
        }
        assertEquals(mapOf("Home" to 2, "Trip" to 3), albums)
        val columns = arrayOf("remote_id", "name", "mime", "size", "album_name")
        val items = context.contentResolver.query(CloudCatalogProvider.ITEMS, columns, null, null, null)!!.use {
            buildList { while (it.moveToNext()) add(List(5) { column -> it.getString(column) }) }
        }
        // Each expected row pairs the drive id from MicrosoftCloud.id with the MIME type for the
        // extension, the file length and the parent folder as album; both sides are sorted by name
        // because row order is not under test here.
        val expected = listOf("Trip/a.jpg", "Trip/b.jpg", "Trip/c.mp4", "Home/d.jpg", "Home/e.png").map {
            val file = File(fixture.root, "$gallery/$it")
            val mime = mapOf("jpg" to "image/jpeg", "mp4" to "video/mp4", "png" to "image/png").getValue(file.extension)
            listOf(MicrosoftCloud.id("$gallery/$it"), file.name, mime, file.length().toString(), file.parentFile!!.name)
        }
        assertEquals(expected.sortedBy { it[1] }, items.sortedBy { it[1] })

        val progress = progress()
        // Five media in two albums; the three folders are the gallery root, Trip and Home.
        assertEquals(listOf(5, 2, 3, 3), listOf(progress.mediaCount, progress.albumCount, progress.foldersDone, progress.foldersFound))
        // Eight listed items: two folders in the root, plus four files in Trip and two in Home,
        // with notes.txt counted because it was listed even though it is not media.
        assertEquals(
            listOf(
                context.getString(R.string.bridge_scan_complete),
                context.getString(R.string.bridge_folder_counts, 3, 3),
                context.getString(R.string.bridge_item_counts, 8, 8),
            ).joinToString("\n"),
            status(progress),
        )
    }

    @Test
    fun resumesInterruptedScanThenFollowsChanges() {
        for (name in listOf("Trip/a.jpg", "Trip/b.jpg", "Home/c.jpg")) fixture.put("$gallery/$name")
        assertTrue(fixture.signIn())
        // A 503 on Home ends the first run with retry while one of three folders is done, and the
        // status then reads as paused.
        fixture.cloud.failures["$gallery/Home"] = 503
        assertEquals(Result.retry(), fixture.refresh())
        val paused = progress()
        assertTrue(paused.scanning)
        assertEquals(1 to 3, paused.foldersDone to paused.foldersFound)
        assertTrue(status(paused).startsWith(context.getString(R.string.bridge_scan_paused)))

        // The resumed run lists only what the checkpoint still holds, not the finished root.
        fixture.cloud.failures.clear()
        // top.jpg goes into the root, which the interrupted run already finished, so it appears
        // only after the run that follows.
        fixture.put("$gallery/top.jpg")
        assertEquals(Result.success(), fixture.refresh())
        assertEquals(listOf("a.jpg", "b.jpg", "c.jpg"), names())

        // Renaming b.jpg, deleting c.jpg and rewriting a.jpg with other bytes must all be
        // reflected by the next run, with a.jpg keeping its fileId but getting a new revision.
        val before = CloudCatalog(context).use { it.items() }.single { it.name == "a.jpg" }
        File(fixture.root, "$gallery/Trip/b.jpg").renameTo(File(fixture.root, "$gallery/Trip/b2.jpg"))
        File(fixture.root, "$gallery/Home/c.jpg").delete()
        fixture.put("$gallery/Trip/a.jpg", CloudFixture.jpeg(7))
        assertEquals(Result.success(), fixture.refresh())
        assertEquals(listOf("a.jpg", "b2.jpg", "top.jpg"), names())
        val after = CloudCatalog(context).use { it.items() }.single { it.name == "a.jpg" }
        assertEquals(before.fileId, after.fileId)
        assertFalse(before.revision == after.revision)
    }

    @Test
    fun skippedFoldersAndMissingGallery() {
        // The gallery here sits under a different path containing non-ASCII characters and a
        // space, and the worker still catalogs it.
        val galaxy = "画像/Galaxy Gallery"
        for (album in listOf("Trip", "Private", "Gone")) fixture.put("$galaxy/$album/a.jpg")
        // 403 and 404 folders both count as skipped rather than failed, leaving Trip as the one
        // album with one photo.
        fixture.cloud.failures["$galaxy/Private"] = 403
        fixture.cloud.failures["$galaxy/Gone"] = 404
        assertTrue(fixture.signIn())
        assertEquals(Result.success(), fixture.refresh())
        val skipped = progress()
        assertEquals(listOf(2, 1, 1), listOf(skipped.foldersSkipped, skipped.albumCount, skipped.mediaCount))
        assertTrue(status(skipped).endsWith(context.resources.getQuantityString(R.plurals.stream_skipped, 2, 2)))

        // With the whole tree gone the run still succeeds, sets folderMissing and reports zero
        // media.
        File(fixture.root, "画像").deleteRecursively()
        assertEquals(Result.success(), fixture.refresh())
        val missing = progress()
        assertTrue(missing.folderMissing)
        assertEquals(0, missing.mediaCount)
        assertEquals(context.getString(R.string.stream_folder_missing), status(missing))
    }

    @Test
    fun workerResultsFollowAccountNetworkAndGraph() {
        for (name in listOf("Trip/a.jpg", "Home/b.jpg")) fixture.put("$gallery/$name")
        // Before sign-in a run returns success but leaves the catalog not ready.
        assertEquals(Result.success(), fixture.refresh())
        assertFalse(progress().ready)
        assertTrue(fixture.signIn())

        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // The active network becomes cellular without NOT_ROAMING, so Wi-Fi only gives retry, and
        // so does the default that forbids roaming.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        })
        val preferences = BridgePreferences(context)
        preferences.wifiOnly = true
        assertEquals(Result.retry(), fixture.refresh())
        preferences.wifiOnly = false
        assertEquals(Result.retry(), fixture.refresh())
        preferences.roaming = true
        val home = "$gallery/Home"
        // With roaming allowed the scan reaches Home; 500 and 429 there both give retry and leave
        // the scan open.
        fixture.cloud.failures[home] = 500
        assertEquals(Result.retry(), fixture.refresh())
        fixture.cloud.failures[home] = 429
        assertEquals(Result.retry(), fixture.refresh())
        assertTrue(progress().scanning)

        // A vanished folder ends a later attempt, and restarts the scan on the first one.
        fixture.cloud.failures[home] = 410
        assertEquals(Result.failure(), fixture.refresh(attempt = 1))
        assertTrue(progress().scanning)
        assertEquals(Result.retry(), fixture.refresh(attempt = 0))
        assertFalse(progress().scanning)

        fixture.cloud.failures.clear()
        // Expired tokens end the run in failure; after AndroidKeyStore.install the run fails again
        // and the catalog is no longer ready.
        fixture.cloud.expireTokens()
        assertEquals(Result.failure(), fixture.refresh())
        AndroidKeyStore.install()
        assertEquals(Result.failure(), fixture.refresh())
        assertFalse(progress().ready)
    }
}
