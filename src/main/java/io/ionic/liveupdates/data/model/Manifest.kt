package io.ionic.liveupdates.data.model

import android.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A live-update-manifest.json file: its payload is the base64 of a JSON list of [PayloadFile]. */
@Serializable
data class Manifest(val payload: String) {
    /**
     * Decoded again on every read. Bad base64 or bad JSON throws IllegalArgumentException, which
     * getManifest turns into an error.
     */
    val decodedPayload: List<PayloadFile>
        get() = Json.decodeFromString(String(Base64.decode(payload, Base64.DEFAULT)))
}

/** One file of a snapshot: its path, and the size and SHA-256 (hex) that tell a changed file apart. */
@Serializable
data class PayloadFile(val href: String, val size: Long, val hash: String)
