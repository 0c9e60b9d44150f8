/*
 * Robolectric tests for album sync, run against a temporary primary volume registered with the
 * external storage and media store providers, with the cloud fixture signed in. The first test
 * drives the screen through picking, a missing remote folder, a refused Save, a two-way sync and
 * an ungranted tree. The second runs the worker directly to check the remembered names and each
 * failure report. Helpers find views by type and label, answer the tree picker, and run the
 * enqueued immediate work.
 */
package net.renvezo.galleryonedrive

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class AlbumSyncTest {
    @get:Rule
    val cloud = CloudFixture()
    @get:Rule
    val temp = TemporaryFolder()
    private lateinit var camera: File
    /**
     * The camera tree is the only one that receives a persisted grant, in both tests.
     */
    private val tree = ExternalStorageProvider.tree("DCIM/Camera")

    @Before
    fun setUp() {
        val volume = temp.newFolder("primary")
        camera = File(volume, "DCIM/Camera").apply { mkdirs() }
        ExternalStorageProvider.register(volume)
        MediaStoreProvider.register(volume)
        cloud.signIn()
    }

    @Test
    fun syncsTheChosenAlbumBothWays() {
        File(camera, "local.jpg").writeBytes(CloudFixture.jpeg(1))
        val received = cloud.put("Pictures/Trip/cloud.jpg")
        cloud.put("Pictures/Trip/notes.txt", "not media".toByteArray())
        val screen = Robolectric.buildActivity(AlbumSyncActivity::class.java).setup().get()
        // Nothing is configured yet, so the stored status is 0 and the no-folder text shows.
        assertEquals(screen.getString(R.string.sync_no_folder), screen.status())

        screen.pick(tree)
        val remote = screen.views().filterIsInstance<TextInputEditText>().single()
        remote.setText("Pictures/Nowhere")
        screen.button(R.string.sync_save).performClick()
        assertEquals(screen.getString(R.string.sync_saved), screen.status())
        screen.syncNow()
        // Pictures/Nowhere has no cloud folder, so the worker's 404 gives the folder error.
        assertEquals(screen.getString(R.string.sync_folder_error), screen.status())
        // A refused Save stores nothing, and Sync now then shows the run's report though it is unchanged.
        remote.setText("")
        screen.button(R.string.sync_save).performClick()
        assertEquals(screen.getString(R.string.sync_no_folder), screen.status())
        screen.syncNow()
        assertEquals(screen.getString(R.string.sync_folder_error), screen.status())
        remote.setText("Pictures/Trip")
        screen.button(R.string.sync_save).performClick()
        assertEquals(screen.getString(R.string.sync_saved), screen.status())
        // cloud.jpg is downloaded, local.jpg uploaded and the text file skipped, giving counts 1,
        // 1, 1.
        screen.syncNow()

        assertArrayEquals(received.readBytes(), File(camera, "cloud.jpg").readBytes())
        assertArrayEquals(File(camera, "local.jpg").readBytes(), File(cloud.root, "Pictures/Trip/local.jpg").readBytes())
        assertEquals(screen.getString(R.string.sync_complete, 1, 1, 1), screen.status())

        // Download/Trip has no grant, so the pick fails and clears the tree, and the next Save is
        // refused.
        screen.pick(ExternalStorageProvider.tree("Download/Trip"))
        assertEquals(screen.getString(R.string.sync_local_error), screen.status())
        screen.button(R.string.sync_save).performClick()
        assertEquals(screen.getString(R.string.sync_no_folder), screen.status())
    }

    @Test
    fun remembersSyncedNamesAndReportsProblems() {
        cloud.put("Pictures/Trip/cloud.jpg")
        configure(tree, "Pictures/Trip")
        assertEquals(ListenableWorker.Result.success(), sync(R.string.sync_complete, 1, 0, 0))
        // On the second run cloud.jpg is on both sides and nothing moves.
        sync(R.string.sync_complete, 0, 0, 0)
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val row = cloud.context.contentResolver.query(images, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        assertEquals(1, cloud.context.contentResolver.delete(ContentUris.withAppendedId(images, row), null, null))
        // After the imported row is deleted, the name is still remembered, so it is skipped rather
        // than downloaded again.
        sync(R.string.sync_complete, 0, 0, 1)
        assertFalse(File(camera, "cloud.jpg").exists())

        configure(tree, "Pictures/Missing")
        assertEquals(ListenableWorker.Result.failure(), sync(R.string.sync_folder_error))
        // DCIM/Other has no persisted grant, so the album cannot be opened.
        configure(ExternalStorageProvider.tree("DCIM/Other"), "Pictures/Trip")
        sync(R.string.sync_local_error)
        configure(tree, "Pictures/Trip")
        // Without an account the token request fails with SignInRequired, which gives failure.
        MicrosoftAccount(cloud.context).disconnect()
        assertEquals(ListenableWorker.Result.failure(), sync(R.string.sync_sign_in_again))
        SyncSettings(cloud.context).clear()
        sync(R.string.sync_no_folder)
    }

    /** Saves the pair as the screen does; only the camera tree has a persisted grant. */
    private fun configure(local: Uri, remote: String) {
        if (local == tree) cloud.context.contentResolver.takePersistableUriPermission(local, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        SyncSettings(cloud.context).configure(local, remote, false)
    }

    /** Runs the worker once and checks the status and counts it reported. */
    private fun sync(status: Int, vararg counts: Int): ListenableWorker.Result {
        val result = cloud.offMain {
            TestWorkerBuilder.from(cloud.context, AlbumSyncWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()
        }
        val settings = SyncSettings(cloud.context)
        assertEquals(status, settings.status)
        // A call with no counts expects all three to be zero.
        assertEquals(counts.toList().ifEmpty { listOf(0, 0, 0) }, settings.counts())
        return result
    }

    private fun Activity.views() = window.decorView.all()

    /** Clicks the local album button and plays the folder picker returning the tree. */
    private fun Activity.pick(tree: Uri) {
        button(R.string.sync_select_local).performClick()
        // The picker request is taken from the shadow, checked to be a tree request, and answered
        // with the tree URI as its data.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
    }

    /** Taps Sync now and runs the immediate work it enqueued. */
    private fun Activity.syncNow() {
        button(R.string.sync_now).performClick()
        // Exactly one unfinished entry is expected under the immediate unique work name. Marking
        // its constraints met runs it, and idling the main looper lets the preference listener
        // redraw the status.
        val work = WorkManager.getInstance(this).getWorkInfosForUniqueWork("onedrive-album-now").get()
            .single { !it.state.isFinished }
        cloud.offMain { WorkManagerTestInitHelper.getTestDriver(this)!!.setAllConstraintsMet(work.id) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.button(label: Int) =
        views().filterIsInstance<MaterialButton>().single { it.text.toString() == getString(label) }

    /** The status line is the screen's last text. */
    private fun Activity.status() = views().filterIsInstance<TextView>().last().text.toString()
}
