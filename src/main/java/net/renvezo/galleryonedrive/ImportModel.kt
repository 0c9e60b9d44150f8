/*
 * Runs an import of picked document URIs off the main thread and reports it through a LiveData of
 * ImportState. importFiles turns away empty or overlapping requests, posts a busy message, then on
 * one worker thread asks OneDriveDocuments for media sources and hands each to MediaImporter.
 * Imported, duplicate and failed items are counted into a result message, and listing errors map
 * to fixed message resources. onCleared interrupts the worker.
 */
package net.renvezo.galleryonedrive

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import java.io.IOException
import java.util.concurrent.Executors

class ImportModel(app: Application) : AndroidViewModel(app) {
    private val source = OneDriveDocuments(app)
    /**
     * One thread runs imports one after another; shutdownNow in onCleared interrupts whichever is
     * running.
     */
    private val worker = Executors.newSingleThreadExecutor()
    internal val state = MutableLiveData(ImportState())

    internal fun importFiles(files: List<Uri>, oneDriveOnly: Boolean) {
        // The busy check and setValue run on the caller's thread, which LiveData requires to be
        // the main thread.
        if (files.isEmpty() || state.value?.busy == true) return
        state.value = ImportState(true, Text(R.string.busy))
        worker.execute {
            val result =
                    try {
                        // Exceptions from copy, including its cancellation IOException, fall
                        // through to the generic catch and show as unavailable.
                        source.files(files, oneDriveOnly).copy()
                    } catch (e: DifferentProvider) {
                        Text(R.string.wrong_provider)
                    } catch (e: SelectionTooLarge) {
                        Text(R.string.scan_limit)
                    } catch (e: SecurityException) {
                        Text(R.string.needs_access)
                    } catch (e: Exception) {
                        Text(R.string.unavailable)
                    }
            // postValue is used because this runs on the worker thread; busy goes back to false
            // whatever the outcome.
            state.postValue(ImportState(false, result))
        }
    }

    private fun List<MediaSource>.copy(): Text {
        var imported = 0
        var duplicates = 0
        var failures = 0
        MediaImporter(getApplication()).use { importer ->
            forEachIndexed { index, source ->
                if (Thread.currentThread().isInterrupted) throw IOException("Import cancelled")
                // A failed add counts as a failure rather than aborting the whole import
                val added = try {
                    importer.add(source)
                } catch (e: Exception) {
                    null
                }
                // true counts as imported, false as a duplicate, and null, which comes only from a
                // caught exception, as a failure.
                when (added) {
                    true -> imported++
                    false -> duplicates++
                    else -> failures++
                }
                // With 12 sources, progress is posted at indices 0, 5, 10 and 11, showing 1/12,
                // 6/12, 11/12 and 12/12.
                if (index % 5 == 0 || index == lastIndex) {
                    state.postValue(ImportState(true, Text(R.string.progress, listOf(index + 1, size))))
                }
            }
        }
        return Text(R.string.results, listOf(imported, duplicates, failures))
    }

    override fun onCleared() {
        // The interrupt is seen only between items, by the check at the top of each loop pass.
        worker.shutdownNow()
    }
}
