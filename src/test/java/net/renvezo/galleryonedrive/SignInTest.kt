package net.renvezo.galleryonedrive

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.textfield.TextInputLayout
import java.security.KeyStore
import net.openid.appauth.AuthorizationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val fixture = CloudFixture()
    private val account get() = MicrosoftAccount(fixture.context)

    @Test
    fun signsInFromMainActivityAndKeepsSession() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.button(R.string.microsoft_sign_in).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val field = dialog.window!!.decorView.all().filterIsInstance<TextInputLayout>().single()
        // An id of the wrong shape leaves the dialog open and shows the client id error on the
        // field.
        field.editText!!.setText("1-2-3-4-5")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(main.getString(R.string.microsoft_client_id_error), field.error)
        assertTrue(dialog.isShowing)
        // The uppercased id is accepted and stored as CloudFixture.CLIENT, so the stored id is
        // normalised.
        field.editText!!.setText(CloudFixture.CLIENT.uppercase())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(CloudFixture.CLIENT, BridgePreferences(main).clientId)

        // The button waits for the browser; a cancelled sign-in hands it back.
        val signIn = main.button(R.string.microsoft_sign_in)
        assertFalse(signIn.isEnabled)
        // The result is answered for the browser intent that the first click started.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(signIn.isEnabled)
        signIn.performClick()
        val browser = shadowOf(main).nextStartedActivityForResult.intent
        // fixture.browse produces the redirect result for this request, and the code exchange then
        // finishes in the background, hence the wait.
        shadowOf(main).receiveResult(browser, Activity.RESULT_OK, fixture.browse(browser))
        fixture.idleUntil { account.connected }

        val token = account.accessToken()
        assertEquals("stubdrive", OneDriveGraph(token).driveId())
        // Only the code exchange has asked for a token so far; accessToken reused the token it
        // got.
        assertEquals(1, fixture.cloud.tokenRequests.get())
        val session = Base64.decode(account.prefs.getString("session", null), Base64.NO_WRAP)
        // The stored session, once base64-decoded, must not contain the access token in plain
        // text, and the "onedrive-oauth" key must exist in the Android keystore.
        assertFalse(String(session).contains(token))
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("onedrive-oauth"))
        val work = WorkManager.getInstance(main).getWorkInfosForUniqueWork(CloudCatalogWorker.NOW).get()
        // Connecting enqueues one immediate catalog sync under the NOW unique name.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        val shown = main.window.decorView.all().filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }
        for (text in listOf(R.string.bridge_connected, R.string.bridge_open_gallery, R.string.bridge_sync_now, R.string.bridge_sync_status)) {
            assertTrue(shown.contains(main.getString(text)))
        }
        assertFalse(shown.contains(main.getString(R.string.microsoft_sign_in)))
    }

    @Test
    fun accessTokenRefreshesUntilSessionEnds() {
        // A 30 lifetime makes the next accessToken call refresh: 2 requests in all, the sign-in
        // exchange plus one refresh, and a rewritten session.
        fixture.cloud.expiresIn = 30
        assertTrue(fixture.signIn())
        val saved = account.prefs.getString("session", null)
        val token = fixture.offMain { account.accessToken() }
        assertEquals(2, fixture.cloud.tokenRequests.get())
        assertNotEquals(saved, account.prefs.getString("session", null))
        assertEquals("stubdrive", OneDriveGraph(token).driveId())

        fixture.cloud.revokeTokens()
        // Once the cloud revokes the tokens, the refresh fails and accessToken throws
        // SignInRequired.
        assertThrows(SignInRequired::class.java) { fixture.offMain { account.accessToken() } }
        account.disconnect()
        // After disconnect, accessToken still throws SignInRequired.
        assertThrows(SignInRequired::class.java) { account.accessToken() }
    }

    @Test
    fun staleResponseIsRefusedWithoutTokenRequest() {
        val service = AuthorizationService(fixture.context)
        // Two requests from the same service: the response to the older one must be refused.
        val stale = account.authorization(service, CloudFixture.CLIENT)
        val current = account.authorization(service, CloudFixture.CLIENT)
        var completed: Boolean? = null
        account.complete(service, fixture.browse(stale)) { completed = it }
        // The stale response completes with false at once, with no token request and no
        // connection.
        assertEquals(false, completed)
        assertEquals(0, fixture.cloud.tokenRequests.get())
        assertFalse(account.connected)
        account.complete(service, fixture.browse(current)) { completed = it }
        // The response to the latest request completes with true once the exchange finishes.
        fixture.idleUntil { completed == true }
        service.dispose()
    }

    @Test
    fun disconnectClearsSessionWorkAndCatalog() {
        fixture.put("${CloudFixture.GALLERY}/Trip/a.jpg")
        assertTrue(fixture.signIn())
        assertEquals(Result.success(), fixture.refresh())
        // After one refresh, the catalog holds the single Trip album.
        assertEquals(1, CloudCatalog(fixture.context).use { it.albums(true).size })
        CloudCatalogWorker.start(fixture.context)
        // Album exclusions are set, so the test can check that disconnecting clears them.
        BridgePreferences(fixture.context).excludedAlbums = setOf(FIRST_CLOUD_ALBUM_ID)

        val settings = Robolectric.buildActivity(BridgeSettingsActivity::class.java).setup().get()
        settings.button(R.string.bridge_disconnect).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog disconnects and finishes the settings screen; the checks wait for
        // that.
        fixture.idleUntil { settings.isFinishing }
        assertFalse(account.connected)
        val work = WorkManager.getInstance(settings)
        for (name in listOf(CloudCatalogWorker.NOW, CloudCatalogWorker.PERIODIC)) {
            // Both the immediate and the periodic unique sync works end up cancelled.
            assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork(name).get().single().state)
        }
        CloudCatalog(settings).use { assertTrue(it.albums(true).isEmpty()) }
        assertTrue(BridgePreferences(settings).excludedAlbums.isEmpty())
    }

    private fun Activity.button(label: Int) =
        window.decorView.all().filterIsInstance<Button>().single { it.text.toString() == getString(label) }
}
