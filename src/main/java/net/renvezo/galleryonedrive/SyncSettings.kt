/*
 * Keeps the sync pairing and last-run results in private SharedPreferences, and schedules
 * AlbumSyncWorker through WorkManager. configure and clear write synchronously with commit and
 * raise revision by one, so readers can tell that the settings changed. report writes
 * asynchronously with apply. schedule keeps or cancels an hourly job on unmetered networks, runNow
 * queues one run on any connection, and cancel stops both.
 */
package net.renvezo.galleryonedrive

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class SyncSettings(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("album-sync", Context.MODE_PRIVATE)

    val local: Uri? get() = prefs.getString("local", null)?.let(Uri::parse)
    /**
     * A missing key yields an empty string, never null.
     */
    val remote: String get() = prefs.getString("remote", "").orEmpty()
    val automatic: Boolean get() = prefs.getBoolean("automatic", false)
    val status: Int get() = prefs.getInt("status", 0)
    val revision: Long get() = prefs.getLong("revision", 0)
    /**
     * The order is received, sent, skipped, matching report's parameters, and absent keys read as
     * 0.
     */
    fun counts(): List<Int> = listOf("received", "sent", "skipped").map { prefs.getInt(it, 0) }

    /**
     * revision is read before the edit, so it rises by exactly one. Removing status drops the
     * result from the old pairing, and check throws if commit fails.
     */
    fun configure(tree: Uri, folder: String, automatic: Boolean) {
        check(prefs.edit()
            .putString("local", tree.toString())
            .putString("remote", folder)
            .putBoolean("automatic", automatic)
            .putLong("revision", revision + 1)
            .remove("status").commit())
    }

    /**
     * The editor applies clear before the puts, so revision survives as old plus one.
     */
    fun clear() = check(prefs.edit().clear().putLong("revision", revision + 1).commit())

    fun report(status: Int, received: Int = 0, sent: Int = 0, skipped: Int = 0) = prefs.edit()
        .putInt("status", status).putInt("received", received).putInt("sent", sent)
        .putInt("skipped", skipped).apply()

    companion object {
        private const val PERIODIC = "onedrive-album-periodic"
        private const val IMMEDIATE = "onedrive-album-now"
        private val periodicNetwork = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED).build()
        private val manualNetwork = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build()

        fun schedule(context: Context, automatic: Boolean) {
            val work = WorkManager.getInstance(context)
            if (!automatic) {
                work.cancelUniqueWork(PERIODIC)
                return
            }
            // KEEP leaves an already queued periodic job in place, so repeat calls keep its hourly
            // timing.
            work.enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<AlbumSyncWorker>(1, TimeUnit.HOURS)
                    .setConstraints(periodicNetwork).build()
            )
        }

        // KEEP ignores a new request while one is still pending or running.
        fun runNow(context: Context): Operation = WorkManager.getInstance(context)
            .enqueueUniqueWork(
                IMMEDIATE,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<AlbumSyncWorker>()
                    .setConstraints(manualNetwork).build()
            )

        fun cancel(context: Context) {
            val work = WorkManager.getInstance(context)
            work.cancelUniqueWork(PERIODIC)
            work.cancelUniqueWork(IMMEDIATE)
        }
    }
}
