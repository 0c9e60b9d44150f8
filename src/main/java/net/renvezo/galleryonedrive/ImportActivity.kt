/*
 * Import screen with two document pickers for images and videos. Both hand the chosen URIs to
 * ImportModel, the first with oneDriveOnly true and the second with it false. The model's state
 * drives the status text and disables both buttons while an import is busy. The model comes from
 * ViewModelProvider, so it outlives the activity across a configuration change.
 */
package net.renvezo.galleryonedrive

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.R as MaterialR

class ImportActivity : AppCompatActivity() {
    private lateinit var model: ImportModel
    private lateinit var status: TextView
    /**
     * Both launchers are registered at construction, before the activity starts, as AndroidX
     * requires.
     */
    private val pickOneDrive = picker(true)
    private val pickDownloaded = picker(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this)[ImportModel::class.java]
        val body = BridgeScreen(this, R.string.pick_files).body
        body.addBlock(text(MaterialR.style.TextAppearance_Material3_BodyMedium, R.string.intro))
        val buttons = listOf(
            button(R.string.pick_files, R.drawable.bridge_cloud_gallery) { pick(pickOneDrive) },
            button(R.string.pick_downloaded_files, R.drawable.bridge_folder, MaterialR.attr.materialButtonOutlinedStyle) {
                pick(pickDownloaded)
            }
        )
        buttons.forEach { body.addBlock(it, 12) }
        body.addBlock(text(MaterialR.style.TextAppearance_Material3_BodySmall, null, R.color.bridge_muted).apply {
            text = getString(R.string.location, MediaImporter.ALBUM_PATH)
        }, 12)
        status = text(MaterialR.style.TextAppearance_Material3_BodyMedium)
        body.addBlock(status, 12)
        model.state.observe(this) { state ->
            state.message?.let { status.text = getString(it.id, *it.args.toTypedArray()) }
            buttons.forEach { it.isEnabled = !state.busy }
        }
    }

    /**
     * A cancelled pick gives an empty list, which is still passed to the model.
     */
    private fun picker(oneDriveOnly: Boolean): ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { files: List<Uri> ->
            model.importFiles(files, oneDriveOnly)
        }

    private fun pick(launcher: ActivityResultLauncher<Array<String>>) {
        try {
            // Without an app that handles the document request, launch throws and the status
            // explains instead.
            launcher.launch(arrayOf("image/*", "video/*"))
        } catch (e: ActivityNotFoundException) {
            status.setText(R.string.picker_unavailable)
        }
    }
}
