/*
 * Fetches a snapshot's manifest and its files over HTTP, and never throws: any exception,
 * including a non-200 status, comes back as an ErrorResponse inside the returned object.
 * getManifest decodes the manifest's payload into the file list and splits the address it was
 * served from into a base URL, the manifest's file name and its query, so that the caller can
 * address the files served beside it through downloadFile.
 */
package io.ionic.liveupdates.network

import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.ErrorDetail
import io.ionic.liveupdates.data.model.network.response.ErrorResponse
import io.ionic.liveupdates.data.model.network.response.ManifestResponse
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json

/** Fetches a snapshot's manifest and files from the update server over HTTP. */
object Client {
    /** Fetches the live-update-manifest.json at [downloadURL]; its files are served beside it. */
    fun getManifest(appId: String, snapshotId: String, downloadURL: String): ManifestResponse = try {
        val connection = open(URL(downloadURL))
        val manifest = connection.inputStream.use { Json.decodeFromString(Manifest.serializer(), it.reader().readText()) }
        val servedFrom = connection.url
        ManifestResponse(
            files = manifest.decodedPayload,
            responseURL = servedFrom.toString().substringBefore('?').substringBeforeLast('/'),
            manifestHref = servedFrom.path.substringAfterLast('/'),
            responseQuery = servedFrom.query
        )
    } catch (e: Exception) {
        ManifestResponse(error = errorOf(e))
    }

    /** Fetches [url], with [query] when there is one, into [directory]/[href]. */
    fun downloadFile(appId: String, snapshotId: String, href: String, url: String, query: String?, directory: File): DownloadResponse = try {
        open(URL(if (query == null) url else "$url?$query")).inputStream.use { input ->
            val target = File(directory, href)
            target.parentFile?.mkdirs()
            target.outputStream().use { input.copyTo(it) }
        }
        DownloadResponse(null)
    } catch (e: Exception) {
        DownloadResponse(errorOf(e))
    }

    private fun open(url: URL): HttpURLConnection {
        val connection = url.openConnection() as HttpURLConnection
        // Any status other than 200, such as a 404 for a missing file, becomes an IOException that
        // the callers' catch turns into an error response.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("HTTP ${connection.responseCode} for $url")
        }
        return connection
    }

    /**
     * A null message becomes an empty string, so ErrorDetail always has a message.
     */
    internal fun errorOf(e: Exception) = ErrorResponse(ErrorDetail(e.javaClass.simpleName, e.message ?: ""))
}
