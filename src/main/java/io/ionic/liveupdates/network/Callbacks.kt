package io.ionic.liveupdates.network

import io.ionic.liveupdates.data.model.FailResult

/** Told how far the download of an app's files has come, from 0.0 to 1.0. */
fun interface ProgressCallback {
    /**
     * A successful sync ends at 1.0, as the tests expect.
     */
    fun onProgress(appId: String, progress: Double)
}

/** Told when the sync of an app has failed. */
fun interface SyncCallback {
    fun onAppComplete(failResult: FailResult)
}
