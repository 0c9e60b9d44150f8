/*
 * Gate called first by openFile, getType and query, which throws SecurityException for any other
 * caller.
 */
package net.renvezo.galleryonedrive

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Binder

// Only this app itself or the preinstalled Samsung Gallery may call in
fun requireGalleryCaller(context: Context) {
    val caller = Binder.getCallingUid()
    if (caller == android.os.Process.myUid()) return
    val gallery = try {
        context.packageManager.getApplicationInfo("com.sec.android.gallery3d", PackageManager.ApplicationInfoFlags.of(0))
    } catch (e: PackageManager.NameNotFoundException) {
        throw SecurityException("Samsung Gallery only")
    }
    // The caller's uid must match the gallery's uid, and the package must be a system app or an
    // updated system app.
    if (gallery.uid != caller || gallery.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
        throw SecurityException("Samsung Gallery only")
    }
}
