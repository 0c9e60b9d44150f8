/*
 * Lets the user pick a local album folder through the system tree picker, type a remote folder
 * path and turn automatic sync on or off. The picked tree is held in a field until Save, which
 * stores the pair through SyncSettings.configure and schedules or cancels the periodic work. The
 * status line shows the report kept in the settings, with its counts. A preference listener,
 * registered in onCreate and removed in onDestroy, redraws that line whenever a sync run writes a
 * new report.
 */
package net.renvezo.galleryonedrive

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.R as MaterialR

class AlbumSyncActivity : AppCompatActivity() {
    private lateinit var settings: SyncSettings
    private lateinit var localPath: TextView
    private lateinit var status: TextView
    /**
     * Starts from the saved tree. Only a pick that both resolves a relative path and gets a
     * persisted grant replaces it, and a failed pick clears it so that Save refuses.
     */
    private var tree: Uri? = null
    /**
     * Held in a field because SharedPreferences keeps only weak references to its listeners.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> showStatus() }
    /**
     * The launcher is registered while the activity is being constructed, since AndroidX requires
     * registration before the activity starts.
     */
    private val pickTree = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@registerForActivityResult
        try {
            // The path is resolved before the grant is taken. If either call throws, the line is
            // blanked and tree is cleared, so the old tree cannot be saved by mistake.
            localPath.text = LocalAlbum.relativePath(uri)
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            tree = uri
        } catch (e: RuntimeException) {
            localPath.text = null
            tree = null
            status.setText(R.string.sync_local_error)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = SyncSettings(this)
        tree = settings.local
        val body = BridgeScreen(this, R.string.album_sync).body
        body.addBlock(text(MaterialR.style.TextAppearance_Material3_BodyMedium, R.string.sync_intro))
        body.addBlock(button(R.string.sync_select_local, R.drawable.bridge_folder, MaterialR.attr.materialButtonOutlinedStyle) {
            pickTree.launch(null)
        }, 12)
        localPath = text(MaterialR.style.TextAppearance_Material3_BodyMedium, null, R.color.bridge_muted)
        // runCatching leaves the line empty when a saved tree's path can no longer be resolved,
        // instead of failing onCreate.
        localPath.text = tree?.let { runCatching { LocalAlbum.relativePath(it) }.getOrNull() }
        body.addBlock(localPath, 4)
        val remote = TextInputLayout(this, null, MaterialR.attr.textInputOutlinedStyle).apply {
            hint = getString(R.string.sync_remote_folder)
        }
        val input = TextInputEditText(remote.context).apply {
            maxLines = 1
            setText(settings.remote)
        }
        remote.addView(input)
        body.addBlock(remote, 12)
        val automatic = MaterialSwitch(this).apply {
            setText(R.string.sync_automatic)
            isChecked = settings.automatic
        }
        body.addBlock(automatic, 8)
        body.addBlock(button(R.string.sync_save) {
            // Spaces and then slashes are trimmed: " /Pictures/Trip/ " becomes "Pictures/Trip". A
            // blank entry becomes empty and is refused.
            val folder = input.text?.toString()?.trim()?.trim('/').orEmpty()
            val local = tree
            // A refused Save stores nothing; the previous pair and schedule stay in place.
            if (local == null || folder.isEmpty()) {
                status.setText(R.string.sync_no_folder)
            } else {
                settings.configure(local, folder, automatic.isChecked)
                SyncSettings.schedule(this, automatic.isChecked)
                status.setText(R.string.sync_saved)
            }
        }, 12)
        body.addBlock(button(R.string.sync_now, R.drawable.bridge_refresh, MaterialR.attr.materialButtonOutlinedStyle) {
            SyncSettings.runNow(this)
            // Shows the stored report at once. The new run's report arrives later through the
            // preference listener.
            showStatus()
        }, 6)
        // This must stay the last TextView added, because the tests read the status as the
        // screen's last text.
        status = text(MaterialR.style.TextAppearance_Material3_BodyMedium, null, R.color.bridge_muted)
        body.addBlock(status, 12)
        showStatus()
        // Registered only once status exists, because the listener writes to it.
        settings.prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onDestroy() {
        settings.prefs.unregisterOnSharedPreferenceChangeListener(listener)
        super.onDestroy()
    }

    private fun showStatus() {
        val report = settings.status
        // A status of 0 means no report has been stored. Otherwise the report is a string resource
        // formatted with the stored counts, for example sync_complete with 1, 1, 1.
        status.text = if (report == 0) getString(R.string.sync_no_folder) else {
            getString(report, *settings.counts().toTypedArray())
        }
    }
}
