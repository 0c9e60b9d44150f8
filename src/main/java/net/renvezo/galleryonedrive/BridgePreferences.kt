/*
 * Typed properties over one private preferences file: each getter reads on every access and each
 * setter applies in the background. Defaults are an empty client id, automatic on, and wifi-only
 * and roaming off. Excluded album ids are stored as a string set; entries that do not parse as Int
 * are dropped when read.
 */
package net.renvezo.galleryonedrive

import android.content.Context

/** The bridge's own settings, in the app's private preferences. */
class BridgePreferences(context: Context) {
    private val prefs = context.getSharedPreferences("gallery-bridge", Context.MODE_PRIVATE)

    var clientId: String
        get() = prefs.getString("client_id", "").orEmpty()
        set(value) = prefs.edit().putString("client_id", value).apply()
    var automatic: Boolean
        get() = prefs.getBoolean("automatic", true)
        set(value) = prefs.edit().putBoolean("automatic", value).apply()
    var wifiOnly: Boolean
        get() = prefs.getBoolean("wifi_only", false)
        set(value) = prefs.edit().putBoolean("wifi_only", value).apply()
    var roaming: Boolean
        get() = prefs.getBoolean("roaming", false)
        set(value) = prefs.edit().putBoolean("roaming", value).apply()
    var excludedAlbums: Set<Int>
        get() = prefs.getStringSet("excluded_albums", emptySet()).orEmpty().mapNotNull(String::toIntOrNull).toSet()
        set(value) = prefs.edit().putStringSet("excluded_albums", value.map(Int::toString).toSet()).apply()
}
