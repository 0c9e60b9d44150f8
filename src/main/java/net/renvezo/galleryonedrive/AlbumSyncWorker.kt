/*
 * Makes one pass between the saved local album tree and remote folder. It lists both sides, uses
 * plan to choose per name whether to download, upload, leave or skip, downloads into the album
 * through MediaImporter, and uploads through the graph client. Each name that is handled is
 * recorded in SyncHistory under the folder pair, and the outcome is written to SyncSettings as a
 * report with counts. If the work is stopped or the settings revision changes mid-run, it ends
 * with success and no report.
 */
package net.renvezo.galleryonedrive

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException

class AlbumSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val settings = SyncSettings(applicationContext)
        // Revision snapshot taken before the run; changed() compares against it so that a Save
        // during the run abandons this one.
        val revision = settings.revision
        val tree = settings.local
        val remote = settings.remote
        // Missing settings end in failure, not retry, because only a new Save can help.
        if (tree == null || remote.isBlank()) {
            settings.report(R.string.sync_no_folder)
            return Result.failure()
        }
        // A tree that is not allowed, has lost its grant or cannot be listed ends the work.
        val album: LocalAlbum
        val local: Map<String, LocalMedia>
        try {
            album = LocalAlbum(applicationContext, tree)
            // Local files are keyed by display name; if two share a name, associateBy keeps the
            // last.
            local = album.media().associateBy { it.name }
        } catch (e: Exception) {
            settings.report(R.string.sync_local_error)
            return Result.failure()
        }
        // History is kept per tree and remote path, so changing either one starts with no synced
        // names.
        val pair = "$tree\n$remote"
        val changed = { isStopped || settings.revision != revision }
        return try {
            val graph = OneDriveGraph(MicrosoftAccount(applicationContext).accessToken())
            val folder = try {
                graph.folder(remote)
            } catch (error: GraphError) {
                // Only a 404 counts as a missing folder; any other status is rethrown to the outer
                // handlers.
                if (error.status != 404) throw error
                settings.report(R.string.sync_folder_error)
                return Result.failure()
            }
            val cloud = graph.children(folder).associateBy { it.name }
            var received = 0
            var sent = 0
            var skipped = 0
            SyncHistory(applicationContext).use { history ->
                val synced = history.names(pair)
                MediaImporter(applicationContext, album.relativePath).use { importer ->
                    for (name in cloud.keys + local.keys) {
                        // Returns before touching the next name, leaving the report to whichever
                        // run replaced this one.
                        if (changed()) return Result.success()
                        when (val item = plan(cloud[name], local[name], name in synced)) {
                            is SyncItem.Download -> {
                                val media = item.media
                                // plan yields Download only for a non-null mime. An import that
                                // adds nothing counts as skipped.
                                val added = importer.add(media.id, media.name, media.mime!!, media.size, 0) {
                                    graph.open(media)
                                }
                                if (added) received++ else skipped++
                            }
                            is SyncItem.Upload -> {
                                val input = applicationContext.contentResolver.openInputStream(item.media.uri)
                                    ?: throw IOException("Local file unavailable")
                                input.use {
                                    graph.upload(folder, item.media, it) {
                                        // Checked during the upload, so a stop or a new Save
                                        // aborts it. The IOException is then caught below and,
                                        // since changed() is true, ends in success.
                                        if (changed()) throw IOException("Sync stopped")
                                    }
                                }
                                sent++
                            }
                            is SyncItem.Present -> Unit
                            // Skipped names are not remembered, so they are tried again next run.
                            // Present names are remembered, so a later deletion on one side is not
                            // undone.
                            SyncItem.Skip -> {
                                skipped++
                                continue
                            }
                        }
                        history.remember(pair, name)
                    }
                }
            }
            if (!changed()) settings.report(R.string.sync_complete, received, sent, skipped)
            Result.success()
        } catch (e: SignInRequired) {
            settings.report(R.string.sync_sign_in_again)
            Result.failure()
        } catch (e: IOException) {
            // A stop or settings change during a failing transfer is not reported. Other I/O
            // errors are reported and retried.
            if (changed()) return Result.success()
            settings.report(R.string.sync_failed)
            Result.retry()
        }
    }

    /**
     * A name already synced for the pair is never transferred again, so a deletion on one side
     * stays.
     */
    private fun plan(cloud: CloudMedia?, local: LocalMedia?, synced: Boolean): SyncItem = when {
        // A name on both sides is left alone but still remembered.
        cloud != null && local != null -> SyncItem.Present(local.name)
        synced -> SyncItem.Skip
        // Example: an unsynced cloud.jpg with a mime and a positive size, and no local copy, gives
        // Download. A zero-size file, or a cloud file with no mime and no local copy, falls
        // through to Skip.
        cloud?.mime != null && cloud.size > 0 -> SyncItem.Download(cloud)
        local != null && local.size > 0 -> SyncItem.Upload(local)
        else -> SyncItem.Skip
    }
}
