/*
 * Robolectric test of the signed-out start: MainActivity shows the brand, "not connected" and an
 * enabled sign-in button but no open-gallery entry. The toolbar's first menu item then opens
 * BridgeSettingsActivity, where the sync, album and storage buttons stay disabled while sign-in is
 * enabled. A test WorkManager with a synchronous executor is installed before each test, because
 * WorkManager.getInstance fails in Robolectric unless it has been initialised.
 */
package net.renvezo.galleryonedrive

import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun workManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @Test
    fun opensSignedOutAndLeadsToSettings() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val style = TypedValue()
        // resolveAttribute returns true only if the activity's theme defines the text button
        // style.
        assertTrue(main.theme.resolveAttribute(R.attr.bridgeTextButtonStyle, style, true))
        val shown = main.window.decorView.shown()
        for (label in listOf(R.string.bridge_brand, R.string.bridge_not_connected, R.string.microsoft_sign_in)) {
            assertTrue(main.getString(label), shown.any { it.text == main.getString(label) })
        }
        assertTrue(shown.first { it.text == main.getString(R.string.microsoft_sign_in) }.isEnabled)
        assertFalse(shown.any { it.text == main.getString(R.string.bridge_open_gallery) })

        val toolbar = main.window.decorView.all().filterIsInstance<Toolbar>().single()
        // performIdentifierAction returns true when the first menu item's action was handled.
        assertTrue(toolbar.menu.performIdentifierAction(toolbar.menu.getItem(0).itemId, 0))
        val next = shadowOf(main).nextStartedActivity
        assertEquals(BridgeSettingsActivity::class.java.name, next.component?.className)

        // The settings activity is built from the exact intent MainActivity started.
        val settings = Robolectric.buildActivity(BridgeSettingsActivity::class.java, next).setup().get()
        val texts = settings.window.decorView.shown().associateBy { it.text.toString() }
        for (title in listOf(R.string.bridge_account, R.string.bridge_sync_content, R.string.bridge_sync_schedule)) {
            assertTrue(texts.containsKey(settings.getString(title)))
        }
        for (button in listOf(R.string.bridge_sync_now, R.string.bridge_sync_albums, R.string.bridge_storage)) {
            assertFalse(texts.getValue(settings.getString(button)).isEnabled)
        }
        assertTrue(texts.getValue(settings.getString(R.string.microsoft_sign_in)).isEnabled)
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and attached, so hidden
     * texts are left out.
     */
    private fun View.shown() = all().filterIsInstance<TextView>().filter { it.isShown }
}
