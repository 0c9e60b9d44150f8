/*
 * Builds a settings screen of three cards: the account card, the synced-content card and the
 * schedule card. Its buttons and switches lead to sign-in, disconnect, a storage quota lookup,
 * album exclusion and network preferences. Each schedule change writes BridgePreferences first and
 * then calls CloudCatalogWorker.reschedule. While connected, WorkManager LiveData for the NOW and
 * PERIODIC unique work and a ContentObserver on the catalog items URI all call updateProgress.
 * updateProgress reads catalog progress off the main thread and refreshes the status line and the
 * sync button. The content observer is registered in onStart and removed in onStop.
 */
package net.renvezo.galleryonedrive

import android.content.Intent
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.view.Gravity
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.material.R as MaterialR

class BridgeSettingsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; the sign-in result callback and the content observer read it, and both
     * can only fire after onCreate has run.
     */
    lateinit var account: MicrosoftAccount
    private lateinit var prefs: BridgePreferences
    private lateinit var syncStatus: TextView
    private lateinit var syncNow: MaterialButton
    /**
     * Latest state of the NOW work, or null before the first LiveData emission or when the screen
     * opened disconnected.
     */
    private var manualState: WorkInfo.State? = null
    /**
     * Holds only an unfinished periodic state, so a finished periodic run leaves this null rather
     * than showing a stale state.
     */
    private var periodicState: WorkInfo.State? = null
    /**
     * Each updateProgress cancels the previous job, so only the newest progress read writes to the
     * views; onStop cancels it as well.
     */
    private var statusJob: Job? = null
    /**
     * Registered as a field initializer so it exists before the activity starts. The screen is
     * rebuilt only if sign-in left the account connected; otherwise the disconnected layout stays.
     */
    private val openSignIn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (account.connected) recreate()
    }
    /**
     * The main-looper Handler makes onChange run on the main thread, where updateProgress uses
     * lifecycleScope and the views.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            updateProgress()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        account = MicrosoftAccount(this)
        prefs = BridgePreferences(this)
        val body = BridgeScreen(this, R.string.bridge_settings, true).body
        // Read once: which blocks exist and which are enabled is fixed for this instance, and
        // later changes go through recreate or finish.
        val connected = account.connected

        val connection = insetColumn()
        connection.addBlock(text(MaterialR.style.TextAppearance_Material3_TitleLarge, R.string.bridge_account))
        connection.addBlock(text(
            MaterialR.style.TextAppearance_Material3_BodyMedium,
            if (connected) R.string.bridge_connected else R.string.bridge_not_connected,
            R.color.bridge_muted
        ), 5)
        if (!connected) {
            connection.addBlock(button(R.string.microsoft_sign_in) {
                openSignIn.launch(Intent(this, MainActivity::class.java))
            }, 10)
        }
        connection.addBlock(button(R.string.bridge_client_title, null, R.attr.bridgeTextButtonStyle) {
            // Prefills with the saved client id, falling back to the account's own when the saved
            // one is blank; the result is written only to prefs.
            editClientId(prefs.clientId.ifBlank { account.clientId }) { prefs.clientId = it }
        }, 8)
        if (connected) {
            connection.addBlock(button(R.string.bridge_disconnect, null, R.attr.bridgeTextButtonStyle) {
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.bridge_disconnect)
                    .setMessage(R.string.bridge_disconnect_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.bridge_disconnect) { _, _ ->
                        account.disconnect()
                        // Workers are stopped on the IO dispatcher, and finish runs only after
                        // that completes, back on the main thread.
                        lifecycleScope.launch {
                            withContext(Dispatchers.IO) { CloudCatalogWorker.stop(applicationContext) }
                            finish()
                        }
                    }
                    .show()
            })
        }
        body.addBlock(card(connection, R.color.bridge_banner))

        val synced = insetColumn()
        synced.addBlock(text(MaterialR.style.TextAppearance_Material3_TitleMedium, R.string.bridge_sync_content))
        // Placeholder text shown until the first updateProgress finishes.
        syncStatus = text(MaterialR.style.TextAppearance_Material3_BodyMedium, if (connected) R.string.stream_waiting else R.string.bridge_not_connected, R.color.bridge_muted)
        synced.addBlock(syncStatus, 6)
        syncNow = button(R.string.bridge_sync_now, R.drawable.bridge_refresh) {
            CloudCatalogWorker.start(this, true)
        }
        // updateProgress returns early when disconnected, so this button stays disabled for the
        // whole instance.
        syncNow.isEnabled = connected
        synced.addBlock(syncNow, 12)
        val albums = button(R.string.bridge_sync_albums, R.drawable.bridge_folder, MaterialR.attr.materialButtonOutlinedStyle) {
            chooseAlbums()
        }
        albums.isEnabled = connected
        synced.addBlock(albums, 6)
        val storage = button(R.string.bridge_storage, null, R.attr.bridgeTextButtonStyle) {
            lifecycleScope.launch {
                val quota = withContext(Dispatchers.IO) {
                    // Any exception while getting the token or the quota becomes null, which shows
                    // the unavailable message.
                    runCatching { OneDriveGraph(account.accessToken()).quota() }.getOrNull()
                }
                MaterialAlertDialogBuilder(this@BridgeSettingsActivity)
                    .setTitle(R.string.bridge_storage)
                    .setMessage(if (quota == null || quota.total <= 0L) {
                        getString(R.string.bridge_storage_unavailable)
                    } else {
                        getString(
                            R.string.bridge_storage_value,
                            Formatter.formatFileSize(this@BridgeSettingsActivity, quota.used),
                            Formatter.formatFileSize(this@BridgeSettingsActivity, quota.total)
                        )
                    })
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
        storage.isEnabled = connected
        synced.addBlock(storage, 2)
        body.addBlock(card(synced), 16)

        val schedule = insetColumn()
        schedule.addBlock(text(MaterialR.style.TextAppearance_Material3_TitleMedium, R.string.bridge_sync_schedule))
        schedule.addBlock(switchRow(R.string.bridge_auto, prefs.automatic) {
            prefs.automatic = it
            CloudCatalogWorker.reschedule(this)
        }, 8)
        // The click listener is set afterwards because it must reference policy to relabel it.
        val policy = button(networkLabel(), null, MaterialR.attr.materialButtonOutlinedStyle) {}
        policy.setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.bridge_network)
                .setSingleChoiceItems(
                    arrayOf(getString(R.string.bridge_wifi), getString(R.string.bridge_wifi_cell)),
                    if (prefs.wifiOnly) 0 else 1
                ) { dialog, which ->
                    prefs.wifiOnly = which == 0
                    // Index 0 means Wi-Fi only and 1 means Wi-Fi plus cellular. Any choice is
                    // saved, relabelled and rescheduled before the dialog closes.
                    policy.setText(networkLabel())
                    CloudCatalogWorker.reschedule(this)
                    dialog.dismiss()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        schedule.addBlock(text(MaterialR.style.TextAppearance_Material3_LabelLarge, R.string.bridge_network, R.color.bridge_muted), 6)
        schedule.addBlock(policy, 4)
        schedule.addBlock(switchRow(R.string.bridge_roaming, prefs.roaming) {
            prefs.roaming = it
            CloudCatalogWorker.reschedule(this)
        }, 4)
        body.addBlock(card(schedule), 16)

        // When disconnected, no work is observed, so both states stay null and updateProgress does
        // nothing.
        if (!connected) return
        val workManager = WorkManager.getInstance(this)
        workManager.getWorkInfosForUniqueWorkLiveData(CloudCatalogWorker.NOW).observe(this) { values ->
            manualState = values.firstOrNull { !it.state.isFinished }?.state ?: values.lastOrNull()?.state
            updateProgress()
        }
        workManager.getWorkInfosForUniqueWorkLiveData(CloudCatalogWorker.PERIODIC).observe(this) { values ->
            periodicState = values.firstOrNull { !it.state.isFinished }?.state
            updateProgress()
        }
    }

    override fun onStart() {
        super.onStart()
        // With descendants enabled, changes to URIs under ITEMS also trigger the observer.
        contentResolver.registerContentObserver(CloudCatalogProvider.ITEMS, true, observer)
        // Changes made while stopped were not observed, so the status is reread on every start.
        updateProgress()
    }

    override fun onStop() {
        contentResolver.unregisterContentObserver(observer)
        statusJob?.cancel()
        super.onStop()
    }

    private fun updateProgress() {
        if (!account.connected) return
        statusJob?.cancel()
        statusJob = lifecycleScope.launch {
            val progress = withContext(Dispatchers.IO) {
                CloudCatalog(applicationContext).use { it.progress() }
            }
            // A run of either work counts as running and disables Sync now; enqueued or blocked
            // manual work leaves the button enabled.
            val running = manualState == WorkInfo.State.RUNNING || periodicState == WorkInfo.State.RUNNING
            syncStatus.text = catalogStatus(
                progress,
                running,
                manualState == WorkInfo.State.ENQUEUED || manualState == WorkInfo.State.BLOCKED,
                manualState == WorkInfo.State.FAILED
            )
            syncNow.isEnabled = !running
        }
    }

    /**
     * Shared padding for the content column inside every card.
     */
    private fun insetColumn() = column().apply { setPadding(dp(20), dp(16), dp(20), dp(12)) }
    private fun networkLabel() = if (prefs.wifiOnly) R.string.bridge_wifi else R.string.bridge_wifi_cell
    private fun switchRow(label: Int, checked: Boolean, change: (Boolean) -> Unit): MaterialSwitch =
        MaterialSwitch(this).apply {
        setText(label)
        setTextAppearance(MaterialR.style.TextAppearance_Material3_BodyLarge)
        gravity = Gravity.CENTER_VERTICAL
        minHeight = dp(54)
        isChecked = checked
        // The listener is attached after isChecked is set, so setting the initial value does not
        // call change or reschedule.
        setOnCheckedChangeListener { _, value -> change(value) }
    }

    private fun chooseAlbums() = lifecycleScope.launch {
        // Albums are loaded on the IO dispatcher and the catalog is closed by use before any
        // dialog is shown.
        val albums = withContext(Dispatchers.IO) { CloudCatalog(applicationContext).use { it.albums(true) } }
        if (albums.isEmpty()) {
            MaterialAlertDialogBuilder(this@BridgeSettingsActivity)
                .setTitle(R.string.bridge_sync_albums)
                .setMessage(R.string.bridge_no_albums)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return@launch
        }
        // A mutable copy, so Cancel leaves prefs untouched and only Save stores the edits.
        val excluded = prefs.excludedAlbums.toMutableSet()
        MaterialAlertDialogBuilder(this@BridgeSettingsActivity)
            .setTitle(R.string.bridge_sync_albums)
            .setMultiChoiceItems(
                albums.map { it.name }.toTypedArray(),
                BooleanArray(albums.size) { albums[it].id !in excluded }
            ) { _, which, checked ->
                if (checked) excluded.remove(albums[which].id) else excluded += albums[which].id
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.bridge_save) { _, _ ->
                prefs.excludedAlbums = excluded
                // Notifying ITEMS wakes this screen's own observer, which refreshes the status, as
                // well as any other observer of that URI.
                contentResolver.notifyChange(CloudCatalogProvider.ITEMS, null)
            }
            .show()
    }
}
