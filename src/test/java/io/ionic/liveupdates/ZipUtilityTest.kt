/*
 * Checks ZipUtility.unzip on one-entry archives that zip writes into a temporary folder. It
 * extracts into a sibling folder named after the archive without .zip, and it throws IOException
 * for an entry whose path climbs out with ../, leaving nothing written outside.
 */
package io.ionic.liveupdates

import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZipUtilityTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun zip(name: String, path: String, text: String) = File(folder.root, name).also { file ->
        ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry(path)); it.write(text.toByteArray()) }
    }

    @Test
    fun extractsIntoAFolderNamedAfterTheArchive() {
        val unzipped = ZipUtility.unzip(zip("bundle.zip", "web/js/app.js", "content"))
        // bundle.zip in the temporary root unzips to root/bundle, keeping the entry's subfolders.
        assertEquals(File(folder.root, "bundle"), unzipped)
        assertEquals("content", File(unzipped, "web/js/app.js").readText())
    }

    @Test
    fun refusesAnEntryThatReachesOutside() {
        val archive = zip("evil.zip", "../evil.txt", "outside")
        assertThrows(IOException::class.java) { ZipUtility.unzip(archive) }
        assertFalse(File(folder.root, "evil.txt").exists())
    }
}
