package net.renvezo.galleryonedrive

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import androidx.work.ListenableWorker
import androidx.preference.Preference
import com.samsung.android.gallery.database.dal.DbCompat
import com.samsung.android.gallery.database.dal.abstraction.query.QueryParams
import com.samsung.android.gallery.database.dal.local.LocalAlbumsApi
import com.samsung.android.gallery.database.dal.mp.SecMpCompat
import com.samsung.android.gallery.module.dataset.MediaDataNested
import com.samsung.android.gallery.module.dataset.MediaDataTimeline2
import com.samsung.android.gallery.module.thumbnail.logic.UriThumbnailLoaderImpl
import com.samsung.android.gallery.module.thumbnail.type.ReqInfo
import com.samsung.android.gallery.settings.ui.SettingFragment
import com.samsung.android.gallery.support.blackboard.Blackboard
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import stubs.gallery.LocalGallery
import stubs.xposed.XposedHost

@RunWith(RobolectricTestRunner::class)
class GalleryHookTest {
    /**
     * Shared JUnit rule behind drive() and the tests: it stores cloud files, signs in, runs
     * refreshes and runs blocks through offMain.
     */
    @get:Rule
    val fixture = CloudFixture()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Bucket id of the local Camera folder, which holds l1.jpg and l2.mp4 once gallery() has
     * seeded them; tests query the local Camera album with it.
     */
    private val camera = LocalGallery.bucketId("/storage/emulated/0/DCIM/Camera")
    /**
     * One hour in milliseconds, so every seeded time is start plus a number of hours, and a larger
     * number of hours means a newer file.
     */
    private val hour = 3_600_000L
    private val start = 1_700_000_000_000L

    /** Drive: Camera (same name as the phone's Camera album) and Trip, with their times; then a refresh. */
    private fun drive(): Map<String, Int> {
        // Trip's t1 and t2 are one hour apart and t3 is ten days later, so Trip is expected newest
        // first as t3, t2, t1. Camera's c1 at 72 h and c2 at 24 h interleave with the local l1 at
        // 96 h and l2 at 48 h.
        val hours = mapOf("Camera/c1.jpg" to 72, "Camera/c2.jpg" to 24, "Trip/t1.jpg" to 240, "Trip/t2.jpg" to 241, "Trip/t3.jpg" to 480)
        for ((path, at) in hours) {
            // Only t3 is a real 400x300 JPEG, because the thumbnail test checks its decoded size;
            // the other files take CloudFixture.jpeg bytes built from the path's hash.
            val bytes = if (path == "Trip/t3.jpg") photo(400, 300) else CloudFixture.jpeg(path.hashCode())
            // The modified time set here is the time the catalog gives the item, and the ordering
            // and day grouping in the tests depend on it.
            fixture.put("${CloudFixture.GALLERY}/$path", bytes).setLastModified(start + at * hour)
        }
        assertTrue(fixture.signIn())
        assertEquals(ListenableWorker.Result.success(), fixture.refresh())
        // The album ids come from the catalog after the refresh, so tests can pass the same ids
        // the module shows to the gallery; use closes the catalog.
        return CloudCatalog(app).use { catalog -> catalog.albums().associate { it.name to it.id } }
    }

    /** Samsung Gallery's main process: its local photos, the module loaded, the app calling as the system gallery. */
    private fun gallery(process: String = GALLERY): XposedHost {
        Robolectric.setupContentProvider(CloudCatalogProvider::class.java, CloudCatalogProvider.AUTHORITY)
        Robolectric.setupContentProvider(CloudStreamProvider::class.java, CloudStreamProvider.AUTHORITY)
        // The gallery is installed as a system app with GALLERY_UID so that calls made under that
        // uid match a real installed package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = GALLERY
            applicationInfo = ApplicationInfo().apply {
                packageName = GALLERY
                uid = GALLERY_UID
                flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
        // Calls now appear to come from the gallery's uid; the settings test switches to another
        // uid and shows that the settings entry then refuses to open.
        ShadowBinder.setCallingUid(GALLERY_UID)
        // Reset first, because a test may call gallery() twice and the local rows would otherwise
        // pile up.
        LocalGallery.reset()
        LocalGallery.add("/storage/emulated/0/DCIM/Camera/l1.jpg", "image/jpeg", start + 96 * hour)
        LocalGallery.add("/storage/emulated/0/DCIM/Camera/l2.mp4", "video/mp4", start + 48 * hour)
        LocalGallery.add("/storage/emulated/0/Pictures/Screenshots/s1.png", "image/png", start)
        // The process name decides whether the module stays attached: the default is the gallery's
        // main process, and the detach test passes the ":remote" process instead.
        return XposedHost.start(process, GALLERY, app)
    }

    @Test
    fun galleryListsCloudAlbumAndReadsItsItems() {
        drive()
        val host = gallery()
        // Exactly one module is loaded, and it is GalleryHook.
        assertEquals(listOf(GalleryHook::class.java), host.modules.map { it.javaClass })
        val trip = MediaDataNested().load().single { it.title == "Trip" }
        assertEquals(3, trip.count)
        // A file query on a cloud album id returns gallery-style rows with __Title and __absPath,
        // newest first, and each path is a stream provider media URI.
        val items = DbCompat.query(QueryParams("mp://albums/files").apply { addAlbumId(trip.albumID) })
            .use { it.rows { getString(getColumnIndex("__Title")) to getString(getColumnIndex("__absPath")) } }
        assertEquals(listOf("t3.jpg", "t2.jpg", "t1.jpg"), items.map { it.first })
        assertTrue(items.all { it.second.startsWith("content://${CloudStreamProvider.AUTHORITY}/media/") })
    }

    @Test
    fun cloudAlbumQueriesGiveCatalogAnswers() {
        // 1,001 files in Big, so the id-list queries below have a large album to work on while
        // staying within the 1,500 limit.
        for (index in 0..1000) fixture.put("${CloudFixture.GALLERY}/Big/b$index.jpg", SMALL)
        val albums = drive()
        gallery()
        val trip = albums.getValue("Trip")
        fun query(key: String, album: Int = trip, setup: QueryParams.() -> Unit = {}) =
            DbCompat.query(QueryParams(key).apply { addAlbumId(album); setup() })

        assertEquals(listOf(3), query("mp://albums/files/count").ints("__count"))
        // The day query is expected to give two groups: t3 alone with count 1, then t1 and t2
        // together with count 2.
        assertEquals(listOf(1, 2), query("mp://albums/files/day").ints("__count"))
        assertEquals(listOf("1,1,1"), query("mp://albums/files/realratio").strings("__widthList"))
        assertEquals(listOf("Trip"), query("mp://albums").strings("__Title"))
        // The burst query returns no rows for a cloud album.
        assertEquals(0, query("mp://albums/files/burst").count)

        // The ordered id query returns every one of Big's 1,001 ids as one comma-joined string.
        val ordered = query("mp://albums/files/fileIds_ordered", albums.getValue("Big")) { setLimit(1_500, 0) }
            .strings("__fileIds").single().split(',').map(String::toLong)
        assertEquals(1_001, ordered.size)
        // The cut-off is the 501st smallest id, so with distinct ids exactly 500 of them lie below
        // it.
        val limit = ordered.sorted()[500]
        val unordered = query("mp://albums/files/fileIds", albums.getValue("Big")) { setLimit(1_500, 0); maxFileId = limit }
        // With maxFileId set, the unordered query must return only ids below the cut-off, in the
        // same order as the ordered list.
        assertEquals(ordered.filter { it < limit }, unordered.strings("__fileIds").single().split(',').map(String::toLong))

        val local = LocalGallery.query(QueryParams("mp://albums/files").apply { addAlbumId(camera) }).longs("__absID")
        val cloud = query("mp://albums/files").longs("__absID")
        // A file/all query with one local and one cloud id returns both rows, in the requested
        // order.
        val files = SecMpCompat(QueryParams("mp://file/all").apply { fileIds = "${local[0]},${cloud[0]}" }).query()
        assertEquals(listOf(local[0], cloud[0]), files.longs("__absID"))
        // A local album queried through SecMpCompat still gets exactly LocalGallery's rows, so
        // cloud Camera items are not mixed into that query.
        assertEquals(local, SecMpCompat(QueryParams("mp://albums/files").apply { addAlbumId(camera) }).query().longs("__absID"))
    }

    @Test
    fun albumListsFoldSameNameCloudAlbumsAndMergeTheirFileIds() {
        val albums = drive()
        gallery()
        // Camera counts 4 because the cloud Camera album (2 files) folds into the local Camera
        // album (2 files); Screenshots and Trip keep their own counts.
        val expected = mapOf("Camera" to 4, "Screenshots" to 1, "Trip" to 3)
        // Two flag sets, all false and the first two true, must both give the folded list.
        for (flags in listOf(booleanArrayOf(false, false, false, false), booleanArrayOf(true, true, false, false))) {
            val list = LocalAlbumsApi().getAlbumCursor(flags[0], flags[1], flags[2], flags[3])
            assertEquals(expected, list.use { it.rows { getString(getColumnIndex("__Title")) to getInt(getColumnIndex("__count")) } }.toMap())
        }
        // With only the first flag set, the cursor has two rows counting 2 and 1, the local Camera
        // and Screenshots counts, so no cloud album is added in that case.
        assertEquals(listOf(2, 1), LocalAlbumsApi().getAlbumCursor(true, false, false, false).ints("__count"))
        val full = MediaDataNested().load()
        assertEquals(expected, full.associate { it.title to it.count })
        // In the nested list Trip keeps the album id the catalog gave it.
        assertEquals(albums.getValue("Trip"), full.single { it.title == "Trip" }.albumID)

        val local = LocalGallery.query(QueryParams("mp://albums/files").apply { addAlbumId(camera) }).longs("__absID")
        val cloud = DbCompat.query(QueryParams("mp://albums/files").apply { addAlbumId(albums.getValue("Camera")) }).longs("__absID")
        // The merged Camera timeline interleaves local and cloud items by time: l1 at 96 h, c1 at
        // 72 h, l2 at 48 h, c2 at 24 h.
        assertEquals(listOf(local[0], cloud[0], local[1], cloud[1]), MediaDataTimeline2("location://albums/fileList?id=$camera").loadAlbum())
        val trip = DbCompat.query(QueryParams("mp://albums/files").apply { addAlbumId(albums.getValue("Trip")) }).longs("__absID")
        // The Trip timeline is compared as a set, so only its membership is checked, not its
        // order.
        assertEquals(trip.toSet(), MediaDataTimeline2("location://albums/fileList?id=${albums.getValue("Trip")}").loadAlbum().toSet())
    }

    @Test
    fun suppliesOnDemandItemsAndCloudThumbnails() {
        val albums = drive()
        gallery()
        val local = LocalGallery.query(QueryParams("mp://albums/files").apply { addAlbumId(camera) }).longs("__absID")
        val trip = QueryParams("mp://albums/files").apply { addAlbumId(albums.getValue("Trip")) }
        val cloud = DbCompat.query(trip).longs("__absID")
        val items = MediaDataTimeline2("location://albums/fileList?id=$camera")
            .buildTempDataMapInternal("${local[0]},x,${cloud[0]}", { false }, Blackboard(), "timeline")
        assertEquals(mapOf(local[0] to "l1.jpg", cloud[0] to "t3.jpg"), items.mapValues { it.value.title })

        // Row 0 is t3, because Trip's files are listed newest first.
        val t3 = DbCompat.query(trip).strings("__absPath")[0]
        val loader = UriThumbnailLoaderImpl(app)
        // Robolectric's pipe is a file, so the thumbnail's writer must finish before the read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
        val thumbnail = fixture.offMain { loader.getImageThumbnail(ReqInfo(t3, 512)) }
        // A 512 request scales the 400x300 original down to 176x132, which keeps its 4:3 shape.
        assertEquals(176 to 132, thumbnail.width to thumbnail.height)
        val original = fixture.offMain { loader.getImageThumbnail(ReqInfo(t3, 2_048)) }
        // A request larger than the original gives back the original's 400x300 size.
        assertEquals(400 to 300, original.width to original.height)
    }

    @Test
    fun settingsEntryOpensBridgeSettingsOrSaysItCannot() {
        gallery()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val settings = SettingFragment(activity, true)
        settings.loadPreference()
        // Loading twice must not add a second entry; the "cloud" group still holds two
        // preferences.
        settings.loadPreference()
        val entry = settings.preferenceScreen.findPreference<Preference>("gallery_bridge_onedrive")!!
        assertEquals("Sync with OneDrive", entry.title)
        assertEquals("cloud" to 2, entry.parent!!.key to entry.parent!!.preferenceCount)
        assertEquals(3, entry.order)
        val plain = SettingFragment(activity, false).apply { loadPreference() }.preferenceScreen
        // Built with false, the screen gives the entry order -100 instead of 3.
        assertEquals(-100, plain.findPreference<Preference>("gallery_bridge_onedrive")!!.order)

        entry.performClick()
        // A click under the gallery's uid starts BridgeSettingsActivity.
        assertEquals(BridgeSettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        ShadowBinder.setCallingUid(GALLERY_UID + 1)
        // Under another uid the same click starts nothing and shows a toast instead.
        entry.performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Could not open OneDrive settings", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun detachesOutsideTheGalleryMainProcess() {
        val remote = gallery("$GALLERY:remote")
        // In a ":remote" process every module is detached and no hooks remain.
        assertEquals(remote.modules, remote.detached)
        assertTrue(remote.hooks.isEmpty())
        val main = gallery()
        // The main process keeps 11 hooks installed.
        assertEquals(11, main.hooks.size)
        // Once the WebView package is reported, the module detaches and every hook is removed even
        // in the main process.
        main.packageReady("com.google.android.webview", false)
        assertEquals(main.modules, main.detached)
        assertTrue(main.hooks.isEmpty())
    }

    /**
     * Each helper reads one column from every row left in the cursor and closes it through use;
     * getColumnIndexOrThrow throws if the column is missing.
     */
    private fun Cursor.longs(column: String) = use { rows { getLong(getColumnIndexOrThrow(column)) } }
    private fun Cursor.ints(column: String) = use { rows { getInt(getColumnIndexOrThrow(column)) } }
    private fun Cursor.strings(column: String) = use { rows { getString(getColumnIndexOrThrow(column)) } }
    /**
     * Reading starts from the cursor's current position, so a fresh cursor yields all of its rows
     * in order.
     */
    private fun <T> Cursor.rows(read: Cursor.() -> T) = buildList { while (moveToNext()) add(read()) }

    /**
     * Encodes a blank RGB image of the given size as JPEG, so the thumbnail decoder sees real
     * dimensions.
     */
    private fun photo(width: Int, height: Int) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    companion object {
        private const val GALLERY = "com.sec.android.gallery3d"
        // Fixed uid that gallery() installs for the package and sets as the calling uid.
        private const val GALLERY_UID = 10_077
        // One shared set of JPEG bytes used for all 1,001 Big files.
        private val SMALL = CloudFixture.jpeg(7)
    }
}
