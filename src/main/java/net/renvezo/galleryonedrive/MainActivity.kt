/*
 * Builds a single screen in code that lets the user connect a Microsoft account through AppAuth,
 * shows album and media counts from the cloud catalog, and reports catalog sync progress. Redraws
 * all go through showState. The login result, both WorkManager LiveData observers, the catalog
 * ContentObserver and onResume call it. It reads a progress snapshot from CloudCatalog on the IO
 * dispatcher and fills the views. onCreate must build the hero, library and scan cards before the
 * first showState, because showState writes to their lateinit views. The AuthorizationService
 * lives from onCreate until it is disposed in onDestroy.
 */
package net.renvezo.galleryonedrive

import android.content.Intent
import android.content.res.ColorStateList
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.android.material.R as MaterialR
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.text.NumberFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.openid.appauth.AuthorizationService

class MainActivity : AppCompatActivity() {
    private lateinit var account: MicrosoftAccount
    private lateinit var auth: AuthorizationService
    private lateinit var status: TextView
    private lateinit var progress: LinearProgressIndicator
    private lateinit var refresh: MaterialButton
    private lateinit var connect: MaterialButton
    private lateinit var gallery: MaterialButton
    private lateinit var scanCard: View
    private lateinit var albumCount: TextView
    private lateinit var mediaCount: TextView
    private lateinit var connectivityLabel: TextView
    /**
     * State of the first unfinished work under CloudCatalogWorker.NOW, or else of the last entry,
     * so a finished FAILED run can still be reported; null when there is no such work.
     */
    private var manualWork: WorkInfo.State? = null
    /**
     * Only unfinished periodic work counts here; once it finishes this becomes null.
     */
    private var periodicWork: WorkInfo.State? = null
    /**
     * Latest catalog read; each showState cancels it first, so an older, slower read cannot
     * overwrite newer text.
     */
    private var statusJob: Job? = null
    /**
     * True from launching the login intent until its result arrives; while true the connect button
     * is disabled.
     */
    private var signingIn = false

    private val login = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val response = result.data
        // A cancelled login or one with no result data only clears the flag and redraws.
        if (result.resultCode != RESULT_OK || response == null) {
            signingIn = false
            showState()
            return@registerForActivityResult
        }
        // The callback's work is posted with runOnUiThread because it updates the flag and the
        // views.
        account.complete(auth, response) { authenticated ->
            runOnUiThread {
                signingIn = false
                // A successful login starts a catalog sync with refreshNow = true before the state is
                // redrawn.
                if (authenticated) CloudCatalogWorker.start(this, refreshNow = true)
                // Passing null on success lets showState read the catalog; on failure the message
                // keeps the scan card visible while disconnected.
                showState(if (authenticated) null else getString(R.string.microsoft_login_failed))
            }
        }
    }

    /**
     * The main-looper Handler delivers onChange on the UI thread; the isInitialized check keeps
     * showState away from views that have not been built yet.
     */
    private val catalogObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            if (::status.isInitialized) showState()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        account = MicrosoftAccount(applicationContext)
        auth = AuthorizationService(applicationContext)
        val screen = BridgeScreen(this, R.string.bridge_brand)
        screen.toolbar.menu.add(R.string.bridge_settings).apply {
            setIcon(R.drawable.bridge_gear)
            icon?.setTint(getColor(R.color.bridge_on_surface))
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener {
                startActivity(Intent(this@MainActivity, BridgeSettingsActivity::class.java))
                true
            }
        }
        screen.body.addBlock(buildHero())
        screen.body.addBlock(buildLibrary(), top = 16)
        // Kept as a field because showState hides or shows the whole card.
        scanCard = buildScanCard()
        screen.body.addBlock(scanCard, top = 16)

        val work = WorkManager.getInstance(this)
        work.getWorkInfosForUniqueWorkLiveData(CloudCatalogWorker.NOW).observe(this) { works ->
            manualWork = works.firstOrNull { !it.state.isFinished }?.state ?: works.lastOrNull()?.state
            showState()
        }
        work.getWorkInfosForUniqueWorkLiveData(CloudCatalogWorker.PERIODIC).observe(this) { works ->
            periodicWork = works.firstOrNull { !it.state.isFinished }?.state
            showState()
        }
        // Draws once right away, before either LiveData has delivered.
        showState()
        // Sign-in starts on its own only on a fresh create, not a recreation. The activity must
        // also have been started for a result by BridgeSettingsActivity in this same package, and
        // no account may be connected.
        if (
            savedInstanceState == null &&
            callingActivity?.className == BridgeSettingsActivity::class.java.name &&
            callingActivity?.packageName == packageName &&
            !account.connected
        ) signIn()
    }

    /**
     * Builds the banner card: the icon, the connectivity label that showState rewrites, the title,
     * the intro text, and the sign-in and open-gallery buttons, whose visibility showState swaps
     * according to the connection.
     */
    private fun buildHero(): View {
        val content = column().apply {
            setPadding(dp(20), dp(20), dp(20), dp(16))
        }
        val identity = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val mark = icon(R.drawable.bridge_cloud_gallery, R.color.bridge_on_banner).apply {
            background = pill(R.color.bridge_surface, 18)
            imageTintList = ColorStateList.valueOf(getColor(R.color.bridge_primary))
            setPadding(dp(11), dp(11), dp(11), dp(11))
        }
        identity.addView(mark, dp(52), dp(52))
        connectivityLabel = text(
            MaterialR.style.TextAppearance_Material3_LabelMedium,
            R.string.bridge_not_connected,
            R.color.bridge_on_banner,
        ).apply {
            maxLines = 2
            gravity = Gravity.END
            setPadding(dp(12), 0, 0, 0)
        }
        identity.addView(connectivityLabel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        content.addBlock(identity)
        content.addBlock(
            text(MaterialR.style.TextAppearance_Material3_HeadlineMedium, R.string.bridge_library, R.color.bridge_on_banner),
            top = 14,
        )
        content.addBlock(
            text(MaterialR.style.TextAppearance_Material3_BodyMedium, R.string.bridge_intro, R.color.bridge_on_banner),
            top = 4,
        )
        connect = button(R.string.microsoft_sign_in) { signIn() }
        content.addBlock(connect, top = 16)
        gallery = button(R.string.bridge_open_gallery, R.drawable.bridge_arrow_open) { openGalleryHome() }
        content.addBlock(gallery, top = 16)
        return card(content, color = R.color.bridge_banner, radius = 30)
    }

    /**
     * Builds the two metric cards and stores their value views in albumCount and mediaCount, which
     * showState fills or resets.
     */
    private fun buildLibrary(): View {
        // Large font scales stack the metric cards instead of placing them side by side.
        val accessibilityScale = resources.configuration.fontScale >= 1.35f
        val row = LinearLayout(this).apply {
            orientation = if (accessibilityScale) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        }
        albumCount = row.addMetric(accessibilityScale, R.string.bridge_albums, R.drawable.bridge_folder)
        mediaCount = row.addMetric(accessibilityScale, R.string.bridge_media, R.drawable.bridge_media, previous = true)
        return row
    }

    /**
     * Adds one metric card to this row and returns its number view. The previous flag means a card
     * already comes before it, so a 10dp gap is inserted: a top margin when stacked, a start
     * margin when side by side.
     */
    private fun LinearLayout.addMetric(
        stacked: Boolean,
        label: Int,
        drawable: Int,
        previous: Boolean = false,
    ): TextView {
        val body = column().apply { setPadding(dp(17), dp(15), dp(17), dp(16)) }
        body.addView(icon(drawable), dp(22), dp(22))
        val value = text(MaterialR.style.TextAppearance_Material3_HeadlineMedium, R.string.bridge_no_count)
        body.addBlock(value, top = 6)
        body.addBlock(text(MaterialR.style.TextAppearance_Material3_LabelLarge, label, R.color.bridge_muted), top = 2)
        val metric = card(body, radius = 24)
        if (stacked) addBlock(metric, top = if (previous) 10 else 0) else {
            addView(
                metric,
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                    if (previous) marginStart = dp(10)
                },
            )
        }
        return value
    }

    /**
     * Builds the sync card. The status text and the refresh button are kept in fields, and the
     * indeterminate progress bar stays hidden until showState sees running work.
     */
    private fun buildScanCard(): View {
        val content = column().apply { setPadding(dp(20), dp(16), dp(20), dp(14)) }
        content.addBlock(text(MaterialR.style.TextAppearance_Material3_TitleMedium, R.string.bridge_sync_status))
        status = text(MaterialR.style.TextAppearance_Material3_BodyMedium, R.string.stream_waiting, R.color.bridge_muted)
        content.addBlock(status, top = 6)
        progress = LinearProgressIndicator(this).apply {
            isIndeterminate = true
            trackThickness = dp(5)
            trackCornerRadius = dp(3)
            visibility = View.GONE
        }
        content.addBlock(progress, top = 12)
        refresh = button(
            R.string.bridge_sync_now,
            R.drawable.bridge_refresh,
            MaterialR.attr.materialButtonOutlinedStyle,
        ) { CloudCatalogWorker.start(this, refreshNow = true) }
        content.addBlock(refresh, top = 12)
        return card(content)
    }

    /**
     * A client id saved in BridgePreferences wins over account.clientId. When both are blank, the
     * user is asked for one through editClientId, and it is saved before the login launches.
     */
    private fun signIn() {
        val settings = BridgePreferences(this)
        val client = settings.clientId.ifBlank { account.clientId }
        if (client.isBlank()) {
            editClientId("") { id ->
                settings.clientId = id
                launchSignIn(id)
            }
        } else {
            launchSignIn(client)
        }
    }

    private fun launchSignIn(client: String) {
        // If building the authorization intent throws, the failure message is shown and signingIn
        // stays false.
        runCatching { account.authorization(auth, client) }
            .onSuccess {
                signingIn = true
                showState()
                login.launch(it)
            }
            .onFailure { showState(getString(R.string.microsoft_login_failed)) }
    }

    override fun onResume() {
        super.onResume()
        if (::status.isInitialized) showState()
    }

    /**
     * Observing stays registered only between onStart and onStop. The true flag also reports
     * changes to URIs below CloudCatalogProvider.ITEMS.
     */
    override fun onStart() {
        super.onStart()
        contentResolver.registerContentObserver(CloudCatalogProvider.ITEMS, true, catalogObserver)
    }

    override fun onStop() {
        contentResolver.unregisterContentObserver(catalogObserver)
        super.onStop()
    }

    override fun onDestroy() {
        auth.dispose()
        super.onDestroy()
    }

    /**
     * An error, or a missing connection, shows only text and stops the progress bar. Otherwise a
     * coroutine loads the counts and sync state. The visibility rules at the end run on every
     * call, whichever branch was taken.
     */
    private fun showState(error: String? = null) {
        val connected = account.connected
        connectivityLabel.setText(if (connected) R.string.bridge_connected else R.string.bridge_not_connected)
        statusJob?.cancel()
        if (error != null || !connected) {
            status.text = error ?: getString(R.string.microsoft_disconnected)
            progress.visibility = View.GONE
            // Counts are reset only when disconnected, so an error while connected leaves the last
            // counts on screen.
            if (!connected) {
                albumCount.setText(R.string.bridge_no_count)
                mediaCount.setText(R.string.bridge_no_count)
            }
        } else {
            statusJob = lifecycleScope.launch {
                // The catalog is read off the main thread, and use closes it even if progress
                // throws.
                val state = withContext(Dispatchers.IO) { CloudCatalog(applicationContext).use { it.progress() } }
                // Counts follow the first configured locale, so 12345 shows as "12,345" in an
                // English locale.
                val numbers = NumberFormat.getIntegerInstance(resources.configuration.locales[0])
                albumCount.text = numbers.format(state.albumCount)
                mediaCount.text = numbers.format(state.mediaCount)
                // Either work can mark the sync as running, but queued and failed are read only
                // from the manual work.
                val running = manualWork == WorkInfo.State.RUNNING || periodicWork == WorkInfo.State.RUNNING
                status.text = catalogStatus(
                    snapshot = state,
                    running = running,
                    queued = manualWork == WorkInfo.State.ENQUEUED || manualWork == WorkInfo.State.BLOCKED,
                    failed = manualWork == WorkInfo.State.FAILED,
                )
                progress.visibility = if (running) View.VISIBLE else View.GONE
                // Refresh is disabled while a sync runs, so a second manual start cannot be
                // triggered from here.
                refresh.isEnabled = !running
            }
        }
        connect.visibility = if (connected) View.GONE else View.VISIBLE
        connect.isEnabled = !signingIn
        gallery.visibility = if (connected) View.VISIBLE else View.GONE
        // The card stays visible on an error even when disconnected, so the message can be seen.
        scanCard.visibility = if (connected || error != null) View.VISIBLE else View.GONE
        refresh.visibility = if (connected) View.VISIBLE else View.GONE
    }

    private fun openGalleryHome() {
        // Falls back to a bare launcher intent for the package when the package manager returns no
        // launch intent. If startActivity throws, the gallery-missing message is shown instead.
        val launch = packageManager.getLaunchIntentForPackage(GALLERY_PACKAGE)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GALLERY_PACKAGE)
        runCatching { startActivity(launch) }
            .onFailure { showState(getString(R.string.bridge_gallery_missing)) }
    }

    companion object {
        private const val GALLERY_PACKAGE = "com.sec.android.gallery3d"
    }
}
