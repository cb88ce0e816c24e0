package io.ionic.liveupdates.data.model

import io.ionic.liveupdates.LiveUpdate

/** Why the sync of [liveUpdate] failed, and at which step. */
data class FailResult(val liveUpdate: LiveUpdate, val failStep: FailStep, val message: String)

/**
 * A missing manifest and a missing file both count as DOWNLOAD.
 */
enum class FailStep {
    DOWNLOAD,
    COPY
}
