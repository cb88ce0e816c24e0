/*
 * Downloads a live update snapshot file by file, reusing whatever it can from earlier content. It
 * fetches the snapshot's manifest, then picks a base: the newest installed live update if it has a
 * manifest file, otherwise the bundled web assets if they have one, otherwise nothing. New or
 * changed files are downloaded into a temporary directory and unchanged ones are copied from the
 * base. The directory is then renamed to the snapshot id. App state moves through DOWNLOADING,
 * DOWNLOADED, COPYING and COPIED.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.ProgressCallback
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

/**
 * Returns null on success or a FailResult naming the failed step; the checks below run in order
 * and return on the first failure.
 */
internal suspend fun downloadDifferentials(instance: LiveUpdate, snapshotId: String, downloadURL: String, context: Context, callback: ProgressCallback): FailResult? {
  instance.setAppState(AppState.DOWNLOADING)
  Logger.debug("Differential download process started")
  val manifest = Client.getManifest(instance.appId, snapshotId, downloadURL)
  if (manifest.error != null) {
    return FailResult(instance, FailStep.DOWNLOAD, "${manifest.error.error.type}: ${manifest.error.error.message}. File download failed.")
  }
  if (manifest.files.isNullOrEmpty()) {
    return FailResult(instance, FailStep.DOWNLOAD, "Manifest from Appflow does not contain any files to download. File download failed.")
  }
  val currentFiles = manifest.files
  if (manifest.responseURL == null || manifest.manifestHref == null) {
    return FailResult(instance, FailStep.DOWNLOAD, "Manifest from Appflow does not contain a valid responseURL or manifestHref. File download failed.")
  }
  // Files are written under tmp_<snapshotId> and only renamed to the snapshot id once every file
  // is in place.
  val liveUpdatesDirectory = File(LiveUpdateManager.getLiveUpdatesDirectory(context), instance.appId)
  val tempDirName = "tmp_$snapshotId"
  val snapshotDirectory = LiveUpdateManager.setupSnapshotDirectory(context, instance.appId, tempDirName)
  val url = "${manifest.responseURL}/${manifest.manifestHref}"
  // If a manifest file from an earlier attempt is already in the temp directory, it is reused
  // rather than downloaded again.
  if (!File(snapshotDirectory, "live-update-manifest.json").exists()) {
    val manifestFile = Client.downloadFile(instance.appId, snapshotId, manifest.manifestHref, url, manifest.responseQuery, File(liveUpdatesDirectory, tempDirName))
    if (manifestFile.error != null) {
      Logger.error("Problems downloading the Live Update manifest.")
      Logger.error(manifestFile.error.error.toString())
      snapshotDirectory.deleteRecursively()
      return FailResult(instance, FailStep.DOWNLOAD, "Live Update manifest file download failed.")
    }
  }
  val latestLiveUpdateDirectory = LiveUpdateManager.getLatestAppDirectory(context, instance.appId)
  // A latest directory without a manifest file skips both differential branches and falls to the
  // full download below; the bundled assets are tried only when there is no latest directory at
  // all.
  if (latestLiveUpdateDirectory != null) {
    if (File("${latestLiveUpdateDirectory.path}${File.separator}live-update-manifest.json").exists()) {
      Logger.debug("Attempting differential update from a previous live update $latestLiveUpdateDirectory")
      val diffDownloadFiles: Set<PayloadFile>
      val diffCopyFiles: Set<PayloadFile>
      try {
        val previousManifestFile = File("${latestLiveUpdateDirectory.path}${File.separator}live-update-manifest.json")
        val previousManifestJson = previousManifestFile.readText()
        val previousManifest = Json.decodeFromString(Manifest.serializer(), previousManifestJson)
        // The diff depends on PayloadFile equality. For example, current {a, b, c} and previous
        // {b, c, d} give download {a} and copy {b, c}, while d is not carried over.
        val previousFiles = previousManifest.decodedPayload.toSet()
        val currentFilesSet = currentFiles.toSet()
        // New or changed files are downloaded, unchanged ones are copied from the previous update
        diffDownloadFiles = currentFilesSet.minus(previousFiles)
        diffCopyFiles = previousFiles.intersect(currentFilesSet)
      } catch (e: Exception) {
        snapshotDirectory.deleteRecursively()
        Logger.error("Problem opening or deserializing the previous live update manifest")
        Logger.error(e.toString())
        return FailResult(instance, FailStep.DOWNLOAD, "Live update manifest path broken or file malformed. File download failed.")
      }
      // Downloads run before copies, so a download failure returns before anything is copied from
      // the previous update.
      val downloadErrors = downloadFiles(diffDownloadFiles, liveUpdatesDirectory, tempDirName, manifest, instance, snapshotId, callback)
      if (downloadErrors.isNotEmpty()) {
        Logger.error("Problems downloading files for ")
        Logger.error(downloadErrors.toString())
        return FailResult(instance, FailStep.DOWNLOAD, "${downloadErrors.size} file(s) were unable to be downloaded. File download failed.")
      }
      instance.setAppState(AppState.DOWNLOADED)
      // DOWNLOADED is set just before COPYING, so observers see the download finish before the
      // copy phase begins.
      instance.setAppState(AppState.COPYING)
      val copyErrors = LiveUpdateManager.copyFiles(diffCopyFiles, latestLiveUpdateDirectory, liveUpdatesDirectory, tempDirName)
      if (copyErrors.isNotEmpty()) {
        snapshotDirectory.deleteRecursively()
        return FailResult(instance, FailStep.COPY, "${copyErrors.size} file(s) were unable to be copied. File copy failed.")
      }
      // The rename turns the temporary directory into the finished snapshot under its id.
      snapshotDirectory.renameTo(File(liveUpdatesDirectory, snapshotId))
      Logger.debug("Differential update from a previous live update was successful")
      instance.setAppState(AppState.COPIED)
      return null
    }
  } else {
    val bundledWebDirectory = instance.assetPath
    if (!bundledWebDirectory.isNullOrEmpty()) {
      val assetContent = context.assets.list(bundledWebDirectory)
      // assets.list gives the entry names in that asset folder, so this only checks that the
      // manifest file is directly inside it.
      if (!assetContent.isNullOrEmpty() && assetContent.contains("live-update-manifest.json")) {
        Logger.debug("Attempting differential update from bundled web assets")
        val diffDownloadFiles: Set<PayloadFile>
        val diffCopyFiles: Set<PayloadFile>
        try {
          val previousManifestInputStream = context.assets.open("$bundledWebDirectory${File.separator}live-update-manifest.json")
          // use closes the asset stream even if decoding throws, and the catch below then removes
          // the temp directory.
          val previousManifestAssets = previousManifestInputStream.use { Json.decodeFromStream<Manifest>(it) }
          val previousFiles = previousManifestAssets.decodedPayload.toSet()
          val currentFilesSet = currentFiles.toSet()
          // New or changed files are downloaded, unchanged ones are copied from the bundled assets
          diffDownloadFiles = currentFilesSet.minus(previousFiles)
          diffCopyFiles = previousFiles.intersect(currentFilesSet)
        } catch (e: Exception) {
          snapshotDirectory.deleteRecursively()
          Logger.error("Problem opening or deserializing the bundled web assets live update manifest")
          Logger.error(e.toString())
          return FailResult(instance, FailStep.DOWNLOAD, "Live update manifest path broken or file malformed. File download failed.")
        }
        val downloadErrors = downloadFiles(diffDownloadFiles, liveUpdatesDirectory, tempDirName, manifest, instance, snapshotId, callback)
        if (downloadErrors.isNotEmpty()) {
          Logger.error("Problems downloading files for ")
          Logger.error(downloadErrors.toString())
          return FailResult(instance, FailStep.DOWNLOAD, "${downloadErrors.size} file(s) were unable to be downloaded. File download failed.")
        }
        instance.setAppState(AppState.DOWNLOADED)
        instance.setAppState(AppState.COPYING)
        // Unchanged files are read from the APK assets under the bundled web directory instead of
        // from a previous update on disk.
        val copyErrors = LiveUpdateManager.copyFilesFromAssets(context, diffCopyFiles, bundledWebDirectory, liveUpdatesDirectory, tempDirName)
        if (copyErrors.isNotEmpty()) {
          snapshotDirectory.deleteRecursively()
          return FailResult(instance, FailStep.COPY, "${copyErrors.size} file(s) were unable to be copied. File copy failed.")
        }
        snapshotDirectory.renameTo(File(liveUpdatesDirectory, snapshotId))
        Logger.debug("Differential update from bundled web assets was successful")
        instance.setAppState(AppState.COPIED)
        return null
      }
    }
  }
  // Reached when neither a previous update nor the bundled assets supplied a manifest, so every
  // file in the new manifest is downloaded.
  Logger.debug("Attempting a full download using differential live updates")
  val downloadErrors = downloadFiles(currentFiles.toSet(), liveUpdatesDirectory, tempDirName, manifest, instance, snapshotId, callback)
  if (downloadErrors.isNotEmpty()) {
    Logger.error("Problems downloading files for ")
    Logger.error(downloadErrors.toString())
    return FailResult(instance, FailStep.DOWNLOAD, "${downloadErrors.size} file(s) were unable to be downloaded. File download failed.")
  }
  snapshotDirectory.renameTo(File(liveUpdatesDirectory, snapshotId))
  Logger.debug("Full download using differential live updates was successful")
  // With nothing to copy, this path ends at DOWNLOADED and never enters COPYING or COPIED.
  instance.setAppState(AppState.DOWNLOADED)
  return null
}
