package io.ionic.liveupdates

/** The steps of an app's sync, in the order that a sync passes them, and its failure. */
enum class AppState {
    /**
     * A sync with no bundled files can stop at DOWNLOADED.
     */
    DOWNLOADING,
    DOWNLOADED,
    COPYING,
    COPIED,
    /**
     * Set when a sync fails; not a step in the forward order.
     */
    FAILED
}
