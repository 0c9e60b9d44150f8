package net.renvezo.galleryonedrive

import android.app.Activity
import android.content.ClipData
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.android.ExternalStorageProvider
import stubs.android.MediaStoreProvider
import stubs.android.OneDriveProvider

@RunWith(RobolectricTestRunner::class)
class ImportActivityTest {
    @get:Rule
    val temp = TemporaryFolder()
    private lateinit var cloud: File
    private lateinit var volume: File
    private lateinit var activity: ImportActivity
    /**
     * Primary-volume collection URIs that pending() queries and that the duplicate test deletes a
     * row from.
     */
    private val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    private val videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    @Before
    fun setUp() {
        cloud = temp.newFolder("onedrive")
        volume = temp.newFolder("primary")
        OneDriveProvider.register(cloud)
        MediaStoreProvider.register(volume)
        activity = Robolectric.buildActivity(ImportActivity::class.java).setup().get()
    }

    @Test
    fun importsPickedOneDriveMedia() {
        val names = listOf("beach.jpg", "dunes.png", "waves.mp4", "Trip/beach.jpg")
        // Each file gets a different size (3000 plus its index), so the four picked files all have
        // different bytes.
        val picked = names.mapIndexed { index, name -> onedrive(name, 3000 + index) }
        assertEquals(activity.getString(R.string.results, 4, 0, 0), pick(R.string.pick_files, picked))
        // The two beach.jpg files land in one flat folder, so the second one, from Trip, is saved
        // as "beach (1).jpg".
        for ((name, saved) in names.zip(listOf("beach.jpg", "dunes.png", "waves.mp4", "beach (1).jpg"))) {
            assertArrayEquals(File(cloud, name).readBytes(), File(volume, "Pictures/OneDrive Albums/$saved").readBytes())
        }
        // Every imported row ends with IS_PENDING cleared to 0.
        assertEquals(listOf(0, 0, 0, 0), pending())
        assertEquals(true, button(R.string.pick_files).isEnabled)

        // Robolectric now refuses to start intents that no activity resolves, so the
        // downloaded-files picker cannot open and the status says so.
        shadowOf(activity.application).checkActivities(true)
        button(R.string.pick_downloaded_files).performClick()
        assertEquals(activity.getString(R.string.picker_unavailable), status())
    }

    @Test
    fun reportsDuplicatesRefusalsAndFailures() {
        val picked = listOf(onedrive("a.jpg", 100), onedrive("b.mp4", 200))
        pick(R.string.pick_files, picked)
        // Picking the same two files again imports nothing and counts both as already present.
        assertEquals(activity.getString(R.string.results, 0, 2, 0), pick(R.string.pick_files, picked))
        val first = contentResolver().query(images, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!
            .use { it.moveToFirst(); ContentUris.withAppendedId(images, it.getLong(0)) }
        assertEquals(1, contentResolver().delete(first, null, null))
        // After one MediaStore row is deleted, that file is imported again and the other still
        // counts as present.
        assertEquals(activity.getString(R.string.results, 1, 1, 0), pick(R.string.pick_files, picked))

        ExternalStorageProvider.register(volume)
        File(volume, "Download").mkdir()
        File(volume, "Download/c.jpg").writeBytes(ByteArray(50) { 7 })
        val download = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Download/c.jpg")
        // A URI from the external storage provider is refused by the OneDrive picker but imported
        // by the downloaded-files picker.
        assertEquals(activity.getString(R.string.wrong_provider), pick(R.string.pick_files, listOf(download)))
        assertEquals(activity.getString(R.string.results, 1, 0, 0), pick(R.string.pick_downloaded_files, listOf(download)))

        // 0..1500 gives 1,501 URIs, which is over the scan limit and produces the scan_limit
        // status.
        val tooMany = (0..1500).map { OneDriveProvider.uri("x$it.jpg") }
        assertEquals(activity.getString(R.string.scan_limit), pick(R.string.pick_files, tooMany))
        File(cloud, "notes.txt").writeText("not a photo")
        assertEquals(activity.getString(R.string.unavailable), pick(R.string.pick_files, listOf(OneDriveProvider.uri("notes.txt"))))

        val empty = OneDriveProvider.uri(File(cloud, "empty.jpg").apply { createNewFile() }.name)
        // A zero-byte JPEG counts as one failure; the three rows left (a.jpg, c.jpg and b.mp4) are
        // all no longer pending.
        assertEquals(activity.getString(R.string.results, 0, 0, 1), pick(R.string.pick_files, listOf(empty)))
        assertEquals(listOf(0, 0, 0), pending())
    }

    private fun contentResolver() = activity.contentResolver

    private fun onedrive(name: String, size: Int): Uri {
        // Creates parent folders such as Trip first; the byte pattern depends on the size, so
        // files of different sizes differ in content.
        File(cloud, name).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(size) { (it * 31 + size).toByte() })
        return OneDriveProvider.uri(name)
    }

    /** Clicks a pick button, plays the document picker returning the URIs and waits for the import. */
    private fun pick(label: Int, uris: List<Uri>): String {
        button(label).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The first URI seeds the ClipData and the rest are added as items, so pick needs at least
        // one URI.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        val model = ViewModelProvider(activity)[ImportModel::class.java]
        // Polls up to 3,000 times with 10 ms sleeps, about 30 seconds, idling the main looper each
        // round so the model's state updates arrive.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (model.state.value?.busy == false) return status()
            Thread.sleep(10)
        }
        error("Import did not finish")
    }

    /**
     * Reads IS_PENDING from every image row, then every video row.
     */
    private fun pending() = listOf(images, videos).flatMap { collection ->
        contentResolver().query(collection, arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)!!
            .use { buildList { while (it.moveToNext()) add(it.getInt(0)) } }
    }

    /**
     * Finds the one MaterialButton whose text equals the label, and throws if there is none or
     * more than one.
     */
    private fun button(label: Int) = activity.window.decorView.all().filterIsInstance<MaterialButton>()
        .single { it.text.toString() == activity.getString(label) }

    /** The status line is the screen's last text. */
    private fun status() = activity.window.decorView.all().filterIsInstance<TextView>().last().text.toString()
}
