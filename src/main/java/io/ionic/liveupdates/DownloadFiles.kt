package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.ManifestResponse
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.ProgressCallback
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Downloads a set of files concurrently, with retry logic and progress updates.
 *
 * @param diffDownloadFiles The set of files to download
 * @param appDir The base directory for the app
 * @param tempDirPath The path to the temporary directory for downloaded files
 * @param downloadedManifest The manifest containing download information
 * @param instance The LiveUpdate instance
 * @param snapshotId The snapshot ID for the current download operation
 * @param callback Optional callback for progress updates
 * @return List of DownloadResponse objects for the downloads that failed
 */
internal suspend fun downloadFiles(
    diffDownloadFiles: Set<PayloadFile>,
    appDir: File,
    tempDirPath: String,
    downloadedManifest: ManifestResponse,
    instance: LiveUpdate,
    snapshotId: String,
    callback: ProgressCallback?,
): List<DownloadResponse> = coroutineScope {
    // Allows up to 4 attempts per file: the first try plus 3 retries.
    val maxRetries = 3
    val downloadCounter = AtomicInteger(0)

    // Create deferred coroutines for each download
    val deferreds = diffDownloadFiles.map { file ->
        async(Dispatchers.IO) {
            try {
                // Output path is appDir/tempDirPath/href, matching the directory passed to
                // Client.downloadFile below.
                val outputFile = File(appDir, tempDirPath + File.separator + file.href)

                // Reject entries that would resolve outside the tmp directory
                if (!isInsideDirectory(File(appDir, tempDirPath), outputFile)) {
                    Logger.error("File ${file.href} is outside of the tmp directory. Skipping download.")
                    return@async null
                }

                // Skip files that already exist in the tmp directory
                if (outputFile.exists()) {
                    Logger.debug("File ${file.href} already exists in the tmp directory. Skipping download.")
                    return@async null
                }
                val url = downloadedManifest.responseURL + "/" + file.href

                var retries = 0
                var downloadResponse: DownloadResponse? = null
                // On success, `continue` re-checks this condition, which is now false, so the loop
                // ends. On failure, the loop exits only through the break below.
                while (downloadResponse == null || downloadResponse.error != null) {
                    downloadResponse = Client.downloadFile(
                        instance.appId,
                        snapshotId,
                        file.href,
                        url,
                        downloadedManifest.responseQuery,
                        File(appDir, tempDirPath)
                    )

                    if (downloadResponse.error == null) {
                        // Update progress (thread-safe)
                        callback?.let {
                            // Progress runs on the main scope and is not awaited, so callbacks may
                            // arrive after this function returns.
                            LiveUpdateManager.mainScope.launch {
                                reportDownloadProgress(
                                    downloadCounter,
                                    diffDownloadFiles,
                                    it,
                                    instance
                                )
                            }
                        }
                        continue
                    }

                    if (++retries > maxRetries) {
                        break
                    }
                    // Backoff grows linearly at 666 ms per retry: 666, 1332 and then 1998 ms
                    // before attempts 2 to 4.
                    delay(retries * 666L)
                }

                // Clean up file only if it exists and download failed
                if (downloadResponse?.error != null) {
                    if (outputFile.exists()) {
                        try {
                            outputFile.delete()
                        } catch (e: Exception) {
                            Logger.error("Failed to clean up file after download error: ${outputFile.path}")
                            Logger.error(e.toString())
                        }
                    }
                }
                downloadResponse
            } catch (e: Exception) {
                // An exception counts as a failed download, so the caller does not finish the snapshot.
                DownloadResponse(Client.errorOf(e))
            }
        }
    }

    // Wait for all downloads to complete and filter to only errors
    deferreds.awaitAll().filterNotNull().filter { it.error != null }
}

private fun isInsideDirectory(baseDir: File, target: File): Boolean {
    val basePath = baseDir.canonicalPath
    val targetPath = target.canonicalPath
    // The trailing separator stops a sibling such as "/tmpx" matching base "/tmp". The base
    // directory itself also returns false.
    return targetPath.startsWith(basePath + File.separator)
}
