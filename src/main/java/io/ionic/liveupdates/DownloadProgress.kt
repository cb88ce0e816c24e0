/*
 * Turns each finished file download into a fractional progress value and reports it with the app
 * id; for example, 3 of 12 files gives 0.25.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.network.ProgressCallback
import java.util.concurrent.atomic.AtomicInteger

internal fun reportDownloadProgress(
    downloadCounter: AtomicInteger,
    diffDownloadFiles: Set<PayloadFile>,
    callback: ProgressCallback,
    instance: LiveUpdate
) {
    val progress = downloadCounter.incrementAndGet().toDouble() / diffDownloadFiles.size
    callback.onProgress(instance.appId, progress)
}
