/*
 * Builds the app's Material screens in code, without layout files, from small Context extensions
 * that make columns, styled text, flat cards, decorative icons, rounded backgrounds and buttons,
 * all sized in dp. BridgeScreen puts a toolbar above a scrolling body and installs them as the
 * activity's content; callers then add views to its body, usually with addBlock. catalogStatus
 * turns a CatalogProgress snapshot and three sync flags into multi-line status text. editClientId
 * opens a dialog that accepts only a well-formed UUID before passing it to the saved callback.
 */
package net.renvezo.galleryonedrive

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView

import java.util.UUID

import kotlin.math.roundToInt

/**
 * Converts dp to pixels by the screen density, rounded to the nearest pixel; for example 16 at
 * density 2.75 gives 44.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

/**
 * Sets the activity's content to a toolbar showing the title, with a back arrow that finishes the
 * screen when asked for, above a scrolling column that the screen fills.
 */
class BridgeScreen(activity: AppCompatActivity, title: Int, back: Boolean = false) {
    val toolbar = MaterialToolbar(activity).apply {
        setTitle(title)
        if (back) {
            setNavigationIcon(R.drawable.bridge_arrow_back)
            setNavigationContentDescription(R.string.bridge_back)
            setNavigationOnClickListener { activity.finish() }
        }
    }
    // Callers fill this column; it sits inside the ScrollView, so its content scrolls under a
    // fixed toolbar.
    val body = activity.column().apply {
        val padding = activity.dp(16)
        setPadding(padding, padding, padding, padding)
    }

    init {
        val root = activity.column().apply { setBackgroundColor(activity.getColor(R.color.bridge_surface)) }
        root.addBlock(toolbar)
        // Height 0 with weight 1 makes the ScrollView take all the space left below the toolbar,
        // so long content scrolls instead of growing the root.
        root.addView(
            ScrollView(activity).apply { addView(body) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        )
        // Replaces any content the activity already had, so build one BridgeScreen per screen.
        activity.setContentView(root)
    }
}

fun Context.column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

/**
 * The top value is in dp and becomes the view's top margin; each block spans the full width and
 * wraps its height.
 */
fun LinearLayout.addBlock(view: View, top: Int = 0) {
    addView(
        view,
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = context.dp(top) }
    )
}

fun Context.text(style: Int, value: Int? = null, color: Int = R.color.bridge_on_surface) =
    MaterialTextView(this).apply {
        setTextAppearance(style)
        setTextColor(getColor(color))
        // Text is set only when a resource id is given; otherwise the caller sets it later.
        value?.let { setText(it) }
    }

fun Context.card(child: View, color: Int = R.color.bridge_card, radius: Int = 26) =
    MaterialCardView(this).apply {
        setCardBackgroundColor(getColor(color))
        this.radius = dp(radius).toFloat()
        // No elevation and no stroke make a flat card that is set apart only by its colour and
        // corner radius.
        cardElevation = 0f
        strokeWidth = 0
        addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

fun Context.icon(drawable: Int, color: Int = R.color.bridge_primary) =
    ImageView(this).apply {
        setImageResource(drawable)
        imageTintList = ColorStateList.valueOf(getColor(color))
        // Screen readers skip these icons, so nearby text has to carry their meaning.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

fun Context.pill(color: Int, radius: Int) = GradientDrawable().apply {
    setColor(getColor(color))
    cornerRadius = dp(radius).toFloat()
}

/**
 * The style is a theme attribute passed as the default style, so another button attribute gives a
 * different look.
 */
fun Context.button(
    label: Int,
    icon: Int? = null,
    style: Int = com.google.android.material.R.attr.materialButtonStyle,
    action: () -> Unit
) = MaterialButton(this, null, style).apply {
    setText(label)
    icon?.let {
        setIconResource(it)
        iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
        iconPadding = dp(8)
    }
    minHeight = dp(52)
    isAllCaps = false
    setOnClickListener { action() }
}

/**
 * The first line is chosen by priority: failure comes before everything, then an active or paused
 * scan, running, queued, a missing folder, ready, and waiting. For example, failed with scanning
 * still shows sync_failed.
 */
fun Context.catalogStatus(
    snapshot: CatalogProgress,
    running: Boolean,
    queued: Boolean,
    failed: Boolean
): String {
    val parts = mutableListOf<String>()
    parts += getString(
        when {
            failed -> R.string.sync_failed
            snapshot.scanning && running -> R.string.bridge_scan_active
            snapshot.scanning -> R.string.bridge_scan_paused
            running -> R.string.sync_running
            queued -> R.string.sync_queued
            snapshot.folderMissing -> R.string.stream_folder_missing
            snapshot.ready -> R.string.bridge_scan_complete
            else -> R.string.stream_waiting
        }
    )
    if (snapshot.foldersFound > 0) {
        parts += getString(R.string.bridge_folder_counts, snapshot.foldersDone, snapshot.foldersFound)
    }
    // Item counts appear during a scan even while itemsKnown is still 0.
    if (snapshot.itemsKnown > 0 || snapshot.scanning) {
        parts += getString(R.string.bridge_item_counts, snapshot.itemsRead, snapshot.itemsKnown)
    }
    if (snapshot.scanning) parts += getString(R.string.bridge_scanned_media, snapshot.mediaFound)
    if (snapshot.foldersSkipped > 0) {
        // The plural form is picked by the skipped-folder count.
        parts += resources.getQuantityString(
            R.plurals.stream_skipped,
            snapshot.foldersSkipped,
            snapshot.foldersSkipped
        )
    }
    // Each part goes on its own line, with the headline first.
    return parts.joinToString("\n")
}

fun AppCompatActivity.editClientId(initial: String, saved: (String) -> Unit) {
    val body = column().apply {
        setPadding(dp(24), dp(4), dp(24), 0)
        addBlock(
            text(
                com.google.android.material.R.style.TextAppearance_Material3_BodyMedium,
                R.string.bridge_client_instructions,
                R.color.bridge_muted
            )
        )
    }
    val layout = TextInputLayout(
        this,
        null,
        com.google.android.material.R.attr.textInputOutlinedStyle
    ).apply {
        hint = getString(R.string.microsoft_client_id)
    }
    // Made with the layout's context so the field shares the outlined layout's theme.
    val input = TextInputEditText(layout.context).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        maxLines = 1
        typeface = Typeface.MONOSPACE
        setText(initial)
    }
    layout.addView(input)
    body.addBlock(layout, 16)
    // The positive button gets no listener here; one is set after showing, so invalid input keeps
    // the dialog open.
    val dialog = MaterialAlertDialogBuilder(this)
        .setTitle(R.string.bridge_client_title)
        .setView(body)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.bridge_save, null)
        .create()
    dialog.setOnShowListener {
        // The buttons exist only once the dialog is shown, and this listener replaces the default
        // one that would dismiss the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The text is trimmed, and null becomes empty, which fails to parse.
            val value = input.text?.toString()?.trim().orEmpty()
            // Only a UUID that round-trips to the entered text (ignoring case) is accepted
            val parsed = runCatching { UUID.fromString(value).toString() }
                .getOrNull()
                ?.takeIf { it.equals(value, ignoreCase = true) }
            // UUID.fromString is lenient: "1-2-3-4-5" parses but prints as
            // 00000001-0002-0003-0004-000000000005, so it is rejected and the error is shown.
            if (parsed == null) {
                layout.error = getString(R.string.microsoft_client_id_error)
            } else {
                dialog.dismiss()
                // The callback gets the canonical lowercase form of the UUID.
                saved(parsed)
            }
        }
    }
    dialog.show()
}
