package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.network.ProgressCallback
import io.ionic.liveupdates.network.SyncCallback
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext

/** Keeps the snapshots of each app's web files under the app's files folder, and syncs them. */
object LiveUpdateManager {
    /**
     * MainScope runs on the main thread with a SupervisorJob, so one failed child does not cancel
     * the others.
     */
    internal val mainScope = MainScope()

    /**
     * Brings [liveUpdate]'s web files to the snapshot [snapshotId], whose manifest is at
     * [downloadURL]. A failure goes to [syncCallback]; on success the snapshot becomes the latest.
     */
    suspend fun sync(
        context: Context,
        liveUpdate: LiveUpdate,
        snapshotId: String,
        downloadURL: String,
        syncCallback: SyncCallback?,
        progressCallback: ProgressCallback
    ) {
        // Runs on the IO dispatcher because the download does blocking HTTP and file work. A null
        // result means nothing failed.
        val failResult = withContext(Dispatchers.IO) {
            downloadDifferentials(liveUpdate, snapshotId, downloadURL, context, progressCallback)
        }
        if (failResult != null) {
            markAppFailed(liveUpdate, syncCallback, failResult)
        } else {
            // The snapshot is recorded only when nothing failed, so after a failed sync
            // getLatestAppDirectory still gives the previous snapshot. apply() updates memory at
            // once and writes to disk later.
            latestSnapshots(context).edit().putString(liveUpdate.appId, snapshotId).apply()
        }
    }

    fun getLiveUpdatesDirectory(context: Context) = File(context.filesDir, "live_updates")

    /**
     * Gives the folder live_updates/<appId>/<dirName>. An existing folder is kept, and mkdirs'
     * result is not checked.
     */
    fun setupSnapshotDirectory(context: Context, appId: String, dirName: String) =
        File(getLiveUpdatesDirectory(context), appId + File.separator + dirName).apply { mkdirs() }

    /** The folder of the last snapshot that a sync completed for [appId], or null. */
    fun getLatestAppDirectory(context: Context, appId: String): File? =
        latestSnapshots(context).getString(appId, null)?.let { File(getLiveUpdatesDirectory(context), appId + File.separator + it) }

    /** Copies each file from [fromDirectory] into [appDirectory]/[tempDirName]; returns those that failed. */
    fun copyFiles(files: Set<PayloadFile>, fromDirectory: File, appDirectory: File, tempDirName: String) =
        copyEach(files, File(appDirectory, tempDirName)) { File(fromDirectory, it).inputStream() }

    /** Copies each file from [assetDirectory] in the assets into [appDirectory]/[tempDirName]; returns those that failed. */
    fun copyFilesFromAssets(context: Context, files: Set<PayloadFile>, assetDirectory: String, appDirectory: File, tempDirName: String) =
        copyEach(files, File(appDirectory, tempDirName)) { context.assets.open(assetDirectory + File.separator + it) }

    /**
     * Each failure is caught and returned, not thrown, so one bad file does not stop the rest. An
     * empty set gives an empty list.
     */
    private fun copyEach(files: Set<PayloadFile>, toDirectory: File, open: (String) -> InputStream) =
        files.filterNot { file ->
            runCatching {
                val target = File(toDirectory, file.href)
                // Hrefs may contain subfolders, such as js/app.js.
                target.parentFile?.mkdirs()
                open(file.href).use { input -> target.outputStream().use { input.copyTo(it) } }
            }.isSuccess
        }

    private fun latestSnapshots(context: Context) =
        context.getSharedPreferences("live_update_snapshots", Context.MODE_PRIVATE)
}
