/*
 * Runs LiveUpdateManager.sync against a local UpdateServer serving snapshot folders from a
 * temporary folder, then checks the written files, app state, latest snapshot, failures and
 * progress. serve writes a snapshot's files and a manifest that lists them with size and SHA-256,
 * and can also list files it never writes, so that a sync must find those elsewhere or fail. The
 * tests cover copying unchanged bundled assets, copying unchanged files from the previous
 * snapshot, and failing.
 */
package io.ionic.liveupdates

import android.os.Looper
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.PayloadFile
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class LiveUpdateManagerTest {
    @get:Rule
    val served = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private val server by lazy { UpdateServer(served.root) }
    private val progress = mutableListOf<Double>()
    private val failures = mutableListOf<FailResult>()

    @After
    fun stopServer() = server.close()

    /** Serves [files] as snapshot [snapshotId], with a manifest that lists them and [unserved]. */
    private fun serve(snapshotId: String, files: Map<String, String>, unserved: Map<String, ByteArray> = emptyMap()): String {
        val folder = File(served.root, snapshotId)
        // Listed entries carry the bytes their size and hash come from; the unserved ones appear
        // only in the manifest, since only files are written below.
        val listed = files.mapValues { it.value.toByteArray() } + unserved
        files.forEach { (href, text) -> File(folder, href).apply { parentFile!!.mkdirs() }.writeText(text) }
        val payload = Json.encodeToString(listed.map { (href, bytes) -> PayloadFile(href, bytes.size.toLong(), sha256(bytes)) })
        // The manifest JSON holds the payload list as base64, the form Manifest.decodedPayload
        // decodes.
        File(folder, "live-update-manifest.json").writeText(Json.encodeToString(Manifest(Base64.getEncoder().encodeToString(payload.toByteArray()))))
        return "${server.url}/$snapshotId/live-update-manifest.json"
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun sync(app: LiveUpdate, snapshotId: String, url: String) {
        runBlocking { LiveUpdateManager.sync(context, app, snapshotId, url, { failures += it }, { _, done -> progress += done }) }
        // Runs whatever the sync posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun snapshot(snapshotId: String) = File(LiveUpdateManager.getLiveUpdatesDirectory(context), "app/$snapshotId")

    @Test
    fun firstSyncCopiesUnchangedBundledFilesAndDownloadsNewOnes() {
        val bundledIndex = context.assets.open("public/index.html").readBytes()
        val app = LiveUpdate("app", "public")
        // index.html is listed with the bundled asset's exact bytes but not served, so the test
        // passes only if it is copied from assets/public, while js/app.js must be downloaded.
        sync(app, "s1", serve("s1", mapOf("js/app.js" to "one"), mapOf("index.html" to bundledIndex)))

        assertEquals(listOf<FailResult>(), failures)
        assertEquals(AppState.COPIED, app.appState)
        assertEquals(snapshot("s1"), LiveUpdateManager.getLatestAppDirectory(context, "app"))
        assertTrue(bundledIndex.contentEquals(File(snapshot("s1"), "index.html").readBytes()))
        assertEquals("one", File(snapshot("s1"), "js/app.js").readText())
        assertEquals(1.0, progress.last(), 0.0)
    }

    @Test
    fun withoutBundledFilesSyncDownloadsAllThenCopiesUnchangedFilesFromTheLastSnapshot() {
        val app = LiveUpdate("app", null)
        sync(app, "s1", serve("s1", mapOf("lib.js" to "lib", "app.js" to "one")))
        // With no earlier snapshot and no assets, every file is downloaded and the state stays at
        // DOWNLOADED rather than reaching COPIED.
        assertEquals(AppState.DOWNLOADED, app.appState)
        assertEquals("lib", File(snapshot("s1"), "lib.js").readText())

        // lib.js has the same bytes as in s1 but is not served for s2, so it must be copied from
        // snapshot s1.
        sync(app, "s2", serve("s2", mapOf("app.js" to "two"), mapOf("lib.js" to "lib".toByteArray())))
        assertEquals(listOf<FailResult>(), failures)
        assertEquals(AppState.COPIED, app.appState)
        assertEquals("lib", File(snapshot("s2"), "lib.js").readText())
        assertEquals("two", File(snapshot("s2"), "app.js").readText())
        assertEquals(snapshot("s2"), LiveUpdateManager.getLatestAppDirectory(context, "app"))
    }

    @Test
    fun aFileOrManifestThatTheServerLacksFailsTheDownload() {
        val app = LiveUpdate("app", null)
        // missing.js is listed but never served, so its download gets a 404; s2 has no manifest at
        // all.
        sync(app, "s1", serve("s1", mapOf("app.js" to "one"), mapOf("missing.js" to "gone".toByteArray())))
        sync(app, "s2", "${server.url}/s2/live-update-manifest.json")

        assertEquals(listOf(FailStep.DOWNLOAD, FailStep.DOWNLOAD), failures.map { it.failStep })
        assertEquals(AppState.FAILED, app.appState)
        // Neither failed sync leaves its snapshot folder behind or records a latest snapshot.
        assertFalse(snapshot("s1").exists())
        assertFalse(snapshot("s2").exists())
        assertEquals(null, LiveUpdateManager.getLatestAppDirectory(context, "app"))
    }
}
