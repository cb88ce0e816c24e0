/*
 * Extracts a zip archive into a sibling directory named after the archive without its extension.
 * unzip walks the entries in archive order and checks that each one resolves inside that
 * directory. It then either creates a directory or passes the entry's stream to extractFile, which
 * copies it through a fixed-size buffer. An entry that escapes the directory throws IOException
 * and stops extraction, and entries already written stay on disk.
 */
package io.ionic.liveupdates

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

object ZipUtility {
    private const val BUFFER_SIZE = 4096
    
    /**
     * Unzip a file and return the directory containing the unzipped files
     */
    fun unzip(zipFile: File): File {
        // For example, /tmp/update.zip unzips into /tmp/update.
        val unzipLocation = File(zipFile.parent, zipFile.nameWithoutExtension)
        
        if (!unzipLocation.exists()) {
            unzipLocation.mkdir()
        }
        // The canonical form resolves ".." and symlinks, so it compares like-for-like with each
        // entry's canonical path below.
        val basePath = unzipLocation.canonicalPath
        
        ZipFile(zipFile).use { zip ->
            zip.entries().asSequence().forEach { entry ->
                zip.getInputStream(entry).use { input ->
                    val filePath = unzipLocation.path + File.separator + entry.name

                    // Reject entries that would resolve outside the target directory
                    val targetPath = File(filePath).canonicalPath
                    // Appending the separator stops a sibling such as /tmp/update2 from passing as
                    // inside /tmp/update.
                    if (targetPath != basePath && !targetPath.startsWith(basePath + File.separator)) {
                        throw IOException("Zip entry is outside of the target directory: ${entry.name}")
                    }
                    
                    if (entry.isDirectory) {
                        File(filePath).mkdir()
                    } else {
                        // Create parent directories if needed
                        val parent = File(filePath).parentFile
                        // Archives may list a file before its directory entry or omit directory
                        // entries, so missing parents are created here.
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs()
                        }
                        
                        extractFile(input, filePath)
                    }
                }
            }
        }
        
        return unzipLocation
    }
    
    private fun extractFile(inputStream: InputStream, destinationPath: String) {
        BufferedOutputStream(FileOutputStream(destinationPath)).use { output ->
            val bytesIn = ByteArray(BUFFER_SIZE)
            var read: Int
            // read returns -1 at end of stream, and only the bytes read are written because the
            // last chunk may not fill the buffer.
            while (inputStream.read(bytesIn).also { read = it } != -1) {
                output.write(bytesIn, 0, read)
            }
        }
    }
}
