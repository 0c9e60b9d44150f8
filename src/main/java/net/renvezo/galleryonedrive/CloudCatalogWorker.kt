/*
 * Runs background refreshes of the cloud catalog through WorkManager and schedules them from user
 * preferences. doWork checks the account, then checks the network it was given against the
 * Wi-Fi-only and roaming preferences. It then refreshes the catalog through a Graph client whose
 * connections are opened on that network, and notifies observers of the items URI. Graph status
 * codes and I/O errors map to success, retry or failure. The companion's start turns the same
 * preferences into network constraints for a periodic job and a one-off job; reschedule
 * re-enqueues them and stop cancels both and clears local state.
 */
package net.renvezo.galleryonedrive

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

class CloudCatalogWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        val account = MicrosoftAccount(applicationContext)
        // A disconnected account ends the run as successful, so it is neither retried nor marked
        // failed.
        if (!account.connected) return Result.success()

        val preferences = BridgePreferences(applicationContext)
        val connectivity = applicationContext.getSystemService(ConnectivityManager::class.java)!!
        // Prefers the Network WorkManager chose for this run; if that is null, the active network
        // is used instead.
        val network = network ?: connectivity.activeNetwork
        val capabilities = connectivity.getNetworkCapabilities(network)
        // Preferences are read again at run time, so a network that no longer matches them gives a
        // retry. Null capabilities never count as matching, because the checks compare with !=
        // true.
        if (
            preferences.wifiOnly &&
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true
        ) return Result.retry()
        if (
            !preferences.roaming &&
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING) != true
        ) return Result.retry()

        return try {
            // use closes the catalog even if refresh throws; shouldStop lets refresh end early
            // once the worker is stopped or the account disconnects.
            CloudCatalog(applicationContext).use { catalog ->
                catalog.refresh(
                    graph = OneDriveGraph(account.accessToken()) {
                        (network?.openConnection(it) ?: it.openConnection()) as HttpURLConnection
                    },
                    shouldStop = { isStopped || !account.connected }
                )
            }
            // Observers are notified only after refresh returns normally.
            applicationContext.contentResolver.notifyChange(CloudCatalogProvider.ITEMS, null)
            Result.success()
        } catch (_: SignInRequired) {
            Result.failure()
        } catch (error: GraphError) {
            // On the first attempt, a 404/410 resets the checkpoint so the next run starts over
            if (error.status in setOf(404, 410) && runAttemptCount == 0) {
                CloudCatalog(applicationContext).use { it.resetCheckpoint() }
                Result.retry()
            } else if (error.status == 429) {
                // 429 and 5xx responses both retry under WorkManager's backoff.
                Result.retry()
            } else if (error.status in 500..599) {
                Result.retry()
            } else {
                Result.failure()
            }
        } catch (_: IOException) {
            // An I/O error raised while the worker is stopped is reported as success rather than
            // retried.
            if (isStopped) Result.success() else Result.retry()
        }
    }

    companion object {
        /**
         * Unique work names, so each job has at most one enqueued instance.
         */
        const val PERIODIC = "onedrive-cloud-catalog-periodic"
        const val NOW = "onedrive-cloud-catalog-now"

        fun start(
            context: Context,
            refreshNow: Boolean = false
        ) {
            val preferences = BridgePreferences(context)
            val work = WorkManager.getInstance(context)
            // Internet access is required; VPN networks are allowed
            val builder = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            // Example: with wifiOnly on and roaming off, the request needs internet, Wi-Fi and
            // not-roaming, and may still be a VPN.
            if (preferences.wifiOnly) {
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            }
            if (!preferences.roaming) {
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            }
            val constraints = Constraints.Builder()
                .setRequiredNetworkRequest(builder.build(), NetworkType.CONNECTED)
                .build()

            if (preferences.automatic) {
                // UPDATE changes an existing periodic job to the new constraints instead of adding
                // a second one.
                work.enqueueUniquePeriodicWork(
                    PERIODIC,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    PeriodicWorkRequestBuilder<CloudCatalogWorker>(6, TimeUnit.HOURS)
                        .setConstraints(constraints)
                        .build()
                )
            } else {
                work.cancelUniqueWork(PERIODIC)
            }

            // With automatic off and refreshNow false, nothing is enqueued. REPLACE restarts a
            // pending manual refresh, while KEEP leaves one already queued.
            if (refreshNow || preferences.automatic) {
                work.enqueueUniqueWork(
                    NOW,
                    if (refreshNow) {
                        ExistingWorkPolicy.REPLACE
                    } else {
                        ExistingWorkPolicy.KEEP
                    },
                    OneTimeWorkRequestBuilder<CloudCatalogWorker>()
                        .setConstraints(constraints)
                        .build()
                )
            }
        }

        fun reschedule(context: Context) {
            // NOW is cancelled first, so start's KEEP policy cannot keep a job built with old
            // constraints.
            WorkManager.getInstance(context).cancelUniqueWork(NOW)
            if (MicrosoftAccount(context).connected) start(context)
        }

        fun stop(context: Context) {
            val work = WorkManager.getInstance(context)
            work.cancelUniqueWork(NOW)
            work.cancelUniqueWork(PERIODIC)
            // Besides cancelling both jobs, this clears the catalog and the excluded albums, then
            // notifies observers.
            CloudCatalog(context).use { it.clear() }
            BridgePreferences(context).excludedAlbums = emptySet()
            context.contentResolver.notifyChange(CloudCatalogProvider.ITEMS, null)
        }
    }
}
