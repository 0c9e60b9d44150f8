/*
 * Drives BridgeSettingsActivity under Robolectric against a signed-in catalog and checks that its
 * buttons, dialogs and switches change the status text, MainActivity's counts, BridgePreferences
 * and the work queued in WorkManager. The @Before step puts four photos in three folders, makes
 * one folder answer 403, signs in and runs one catalog refresh, so each test starts from a
 * finished scan with one skipped folder. Views are found by their visible text through texts and
 * view. Every check on asynchronous output goes through shows or open, which idle the main looper
 * until the expected state appears or the fixture's 30-second deadline passes.
 */
package net.renvezo.galleryonedrive

import android.app.Activity
import android.content.DialogInterface
import android.net.NetworkCapabilities
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import androidx.work.testing.WorkManagerTestInitHelper
import net.renvezo.galleryonedrive.CloudCatalogWorker.Companion.NOW
import net.renvezo.galleryonedrive.CloudCatalogWorker.Companion.PERIODIC
import net.renvezo.galleryonedrive.CloudFixture.Companion.GALLERY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BridgeSettingsActivityTest {
    @get:Rule
    val fixture = CloudFixture()
    private val prefs get() = BridgePreferences(fixture.context)
    private val work get() = WorkManager.getInstance(fixture.context)

    @Before
    fun signedIn() {
        // Private is made unreadable next, so the refresh skips it and leaves Beach and Trip with
        // three photos between them.
        for (path in listOf("Beach/a.jpg", "Beach/b.jpg", "Trip/c.jpg", "Private/d.jpg")) fixture.put("$GALLERY/$path")
        fixture.cloud.failures["$GALLERY/Private"] = 403
        assertTrue(fixture.signIn())
        assertEquals(ListenableWorker.Result.success(), fixture.refresh())
        Robolectric.setupContentProvider(CloudCatalogProvider::class.java, CloudCatalogProvider.AUTHORITY)
    }

    @Test
    fun choosesAlbumsFollowsSyncAndReadsStorage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Robolectric.buildActivity(BridgeSettingsActivity::class.java).setup().get()
        // The status line is taken as the TextView right after the sync heading in depth-first
        // order, so another TextView placed between them would break this lookup.
        val status = screen.texts().let { it[it.indexOf(screen.view(R.string.bridge_sync_content)) + 1] }
        val lines = "\nFolders: 4 of 4\nItems: 6 of 6\n1 folder skipped"
        status.shows("Catalog up to date$lines")
        main.counts("2", "3")

        // Sync now enqueues the unique NOW work, and the test driver then releases its
        // constraints; with the fixture's synchronous executor the run finishes inside that call.
        screen.view(R.string.bridge_sync_now).performClick()
        status.shows("Sync queued$lines")
        val driver = WorkManagerTestInitHelper.getTestDriver(fixture.context)!!
        driver.setAllConstraintsMet(work.getWorkInfosForUniqueWork(NOW).get().single().id)
        status.shows("Catalog up to date$lines")
        // A 400 on the gallery root makes the next run fail. The single unfinished NOW entry is
        // chosen because the earlier finished run is still listed under the same name.
        fixture.cloud.failures[GALLERY] = 400
        screen.view(R.string.bridge_sync_now).performClick()
        driver.setAllConstraintsMet(work.getWorkInfosForUniqueWork(NOW).get().single { !it.state.isFinished }.id)
        status.shows("Sync failed.$lines")

        // Expected usage is the byte total of every file under the drive root, and capacity is 5L
        // shl 30 = 5,368,709,120 bytes, both passed through Formatter as the dialog does.
        val used = fixture.root.walk().filter { it.isFile }.sumOf { it.length() }
        assertEquals(screen.getString(R.string.bridge_storage_value, Formatter.formatFileSize(screen, used),
            Formatter.formatFileSize(screen, 5L shl 30)), screen.open(R.string.bridge_storage).message())
        // A zero capacity makes the storage dialog show the unavailable text instead of a used and
        // total pair.
        fixture.cloud.capacity = 0
        assertEquals(screen.getString(R.string.bridge_storage_unavailable), screen.open(R.string.bridge_storage).message())

        // albums(true) gives the order the dialog rows must match; the skipped Private folder is
        // not among them.
        val albums = CloudCatalog(fixture.context).use { it.albums(true) }
        var choice = screen.open(R.string.bridge_sync_albums)
        assertEquals(listOf("Beach", "Trip"), albums.map { it.name })
        assertEquals(listOf("Beach", "Trip"), List(choice.listView.count) { "${choice.listView.adapter.getItem(it)}" })
        assertEquals(listOf(true, true), List(2) { choice.listView.isItemChecked(it) })
        // Row 0 unchecks Beach and only the positive button saves it, so excludedAlbums becomes
        // Beach's id and both MainActivity and the provider's COUNT row drop to one photo.
        choice.listView.performItemClick(null, 0, 0)
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(setOf(albums[0].id), prefs.excludedAlbums)
        main.counts("1", "1")
        fixture.context.contentResolver.query(CloudCatalogProvider.COUNT, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(1, it.getInt(0))
        }
        // Reopening shows the saved exclusion; toggling Trip and pressing the negative button must
        // leave the stored set unchanged.
        choice = screen.open(R.string.bridge_sync_albums)
        assertEquals(listOf(false, true), List(2) { choice.listView.isItemChecked(it) })
        choice.listView.performItemClick(null, 1, 1)
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(setOf(albums[0].id), prefs.excludedAlbums)

        // With the catalog cleared, the album dialog shows only a message instead of a list.
        CloudCatalog(fixture.context).use { it.clear() }
        assertEquals(screen.getString(R.string.bridge_no_albums), screen.open(R.string.bridge_sync_albums).message())
    }

    @Test
    fun scheduleFollowsSwitchesAndNetworkPolicy() {
        val screen = Robolectric.buildActivity(BridgeSettingsActivity::class.java).setup().get()
        // Each Sync now click replaces the pending NOW request, so the second click leaves exactly
        // one unfinished entry, with a new id.
        screen.view(R.string.bridge_sync_now).performClick()
        val first = pending(NOW).single().id
        screen.view(R.string.bridge_sync_now).performClick()
        val second = pending(NOW).single().id
        assertNotEquals(first, second)
        // network gives [requires Wi-Fi, requires not roaming]; by default neither NOW nor
        // PERIODIC requires Wi-Fi, and both forbid roaming.
        assertEquals(listOf(false, true), network(NOW))
        assertEquals(listOf(false, true), network(PERIODIC))

        val policy = screen.view(R.string.bridge_wifi_cell)
        // Row 0 of the policy dialog sets Wi-Fi only, relabels the button and re-enqueues NOW with
        // a new id and a Wi-Fi transport.
        open(policy).listView.performItemClick(null, 0, 0)
        assertEquals(screen.getString(R.string.bridge_wifi), policy.text.toString())
        assertTrue(prefs.wifiOnly)
        assertNotEquals(second, pending(NOW).single().id)
        assertEquals(listOf(true, true), network(NOW))
        assertEquals(listOf(true, true), network(PERIODIC))

        // Allowing roaming removes the not-roaming capability from both requests.
        screen.view(R.string.bridge_roaming).performClick()
        assertTrue(prefs.roaming)
        assertEquals(listOf(true, false), network(NOW))
        assertEquals(listOf(true, false), network(PERIODIC))

        // Turning automatic sync off cancels both unique works; turning it back on re-enqueues
        // them with the stored Wi-Fi and roaming choices.
        screen.view(R.string.bridge_auto).performClick()
        assertFalse(prefs.automatic)
        assertEquals(listOf<WorkInfo>(), pending(NOW) + pending(PERIODIC))
        screen.view(R.string.bridge_auto).performClick()
        assertEquals(listOf(true, false), network(NOW))
        assertEquals(listOf(true, false), network(PERIODIC))

        // Once disconnected, a policy change is still saved, but no NOW work is queued.
        MicrosoftAccount(fixture.context).disconnect()
        open(policy).listView.performItemClick(null, 1, 1)
        assertFalse(prefs.wifiOnly)
        assertEquals(listOf<WorkInfo>(), pending(NOW))
    }

    /**
     * Finished entries stay listed under a unique name, so only unfinished ones count as pending.
     */
    private fun pending(name: String) = work.getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }

    /**
     * single() fails when zero or several requests are pending, which also checks that
     * rescheduling replaced the old work rather than adding to it.
     */
    private fun network(name: String) = pending(name).single().constraints.requiredNetworkRequest!!.let {
        listOf(it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI), it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING))
    }

    private fun TextView.shows(text: String) {
        // A timeout while waiting is swallowed, so the assertion below reports expected against
        // actual text instead of "Timed out".
        runCatching { fixture.idleUntil { this.text.toString() == text } }
        assertEquals(text, this.text.toString())
    }

    /**
     * Each count is the TextView just before its label in depth-first order.
     */
    private fun MainActivity.counts(albums: String, media: String) {
        for ((label, value) in listOf(R.string.bridge_albums to albums, R.string.bridge_media to media)) {
            texts().let { it[it.indexOf(view(label)) - 1] }.shows(value)
        }
    }

    private fun Activity.open(label: Int) = open(view(label))

    /**
     * ShadowDialog keeps returning the last dialog ever shown, so the wait is for one that differs
     * from the dialog latest before the click; the main looper is then idled a further 100 ms
     * before the dialog is returned.
     */
    private fun open(button: View): AlertDialog {
        val before = ShadowDialog.getLatestDialog()
        button.performClick()
        fixture.idleUntil { ShadowDialog.getLatestDialog().let { it != null && it !== before } }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Takes the first TextView whose text equals the resource string, and throws
     * NoSuchElementException when none is on screen.
     */
    private fun Activity.view(label: Int) = texts().first { it.text.toString() == getString(label) }

    private fun Activity.texts() = window.decorView.all().filterIsInstance<TextView>()
}
