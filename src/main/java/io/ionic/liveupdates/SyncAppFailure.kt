package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.network.SyncCallback

/**
 * Marks an app sync as failed, updates the app state, and invokes the appropriate callback.
 *
 * @param liveUpdateInstance The app instance that failed to sync
 * @param callback Optional callback for error reporting
 * @param failResult The error result to report
 */
internal fun markAppFailed(
    liveUpdateInstance: LiveUpdate,
    callback: SyncCallback?,
    failResult: FailResult
) {
    // State is set before the callback, so the callback already sees FAILED. With a null callback,
    // only the state changes.
    liveUpdateInstance.appState = AppState.FAILED
    callback?.onAppComplete(failResult)
}
