package tech.zenneria.callvault.backup

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.zenneria.callvault.data.db.dao.AppStateDao
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.dao.SettingsDao
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.BackupFailureCode
import tech.zenneria.callvault.data.model.BackupState
import tech.zenneria.callvault.data.model.UploadNetwork
import tech.zenneria.callvault.util.FileNaming

/**
 * Uploads recordings to the user's **own** Google Drive, newest first.
 *
 * A pass only starts when a Google account is chosen, the network matches the
 * user's choice and, if asked for, the phone is charging. When Drive wants a
 * fresh grant, [needsSignIn] is raised and the consent intent is published on
 * [consentRequired] for the UI to launch.
 *
 * Every skipped pass and every failed upload is written to Logcat.
 */
@Singleton
class BackupQueue @Inject constructor(
  @ApplicationContext private val context: Context,
  private val auth: DriveAuth,
  private val drive: DriveClient,
  private val recordingDao: RecordingDao,
  private val settingsDao: SettingsDao,
  private val appStateDao: AppStateDao,
  private val appScope: CoroutineScope
) {

  /**
   * runAsync and runWithRetries both go through run, so this lock keeps their passes from
   * overlapping.
   */
  private val mutex = Mutex()

  /** True whenever an upload could not start because Drive wants a fresh grant. */
  private val _needsSignIn = MutableStateFlow(false)
  val needsSignIn: StateFlow<Boolean> = _needsSignIn.asStateFlow()

  /**
   * Non-null when silent Drive token minting needs the user's consent. The UI
   * launches this intent and then calls [consentHandled].
   */
  private val _consentRequired = MutableStateFlow<Intent?>(null)
  val consentRequired: StateFlow<Intent?> = _consentRequired.asStateFlow()

  /** Clears the pending consent intent. */
  fun consentHandled() { _consentRequired.value = null }

  /**
   * Fire-and-forget upload pass, launched on [appScope] so it is not tied to
   * the caller's scope.
   */
  fun runAsync() {
    appScope.launch { run() }
  }

  /**
   * Start uploading the neediest recordings, flipping their row's state as we
   * go. One run at a time; a second caller waits for the first to finish.
   */
  suspend fun run() = mutex.withLock {
    val settings = settingsDao.get() ?: run {
      Log.w(TAG, "no settings row yet — nothing uploaded")
      return@withLock
    }

    val account = settings.googleAccount
    if (account.isNullOrBlank()) {
      Log.i(TAG, "no Google account chosen — recordings stay on this phone only")
      return@withLock
    }

    if (!networkAllows(settings.uploadNetwork)) {
      Log.i(TAG, "upload deferred: ${settings.uploadNetwork.wire} network not available")
      return@withLock
    }

    if (settings.onlyWhenCharging && !isCharging()) {
      Log.i(TAG, "upload deferred: not charging")
      return@withLock
    }

    // Loads every row, then filters and sorts in memory, so the newest unuploaded recording goes
    // first.
    val all = recordingDao.mostRecent(Int.MAX_VALUE)
    val queue = all.filter { it.backupState != BackupState.UPLOADED }
      .sortedByDescending { it.startedAt }

    if (queue.isEmpty()) {
      Log.i(
        TAG,
        "nothing to upload — ${if (all.isEmpty()) "the archive is empty" else "all ${all.size} already in Drive"}"
      )
      return@withLock
    }

    when (val token = auth.token(account)) {
      is DriveAuth.TokenResult.NeedsUserAction -> {
        // Hand the consent screen to the UI and mark the whole queue as needing a fresh grant.
        Log.w(TAG, "Drive needs consent — handing the consent screen to the UI")
        _needsSignIn.value = true
        _consentRequired.value = token.intent
        // Every queued row becomes FAILED with AUTH_EXPIRED, even though none was tried.
        markAll(queue, BackupFailureCode.AUTH_EXPIRED)
        return@withLock
      }
      is DriveAuth.TokenResult.Failure -> {
        markAll(queue, token.code)
        return@withLock
      }
      is DriveAuth.TokenResult.Success -> {
        // A fresh token clears both the sign-in flag and any pending consent intent, so the UI
        // stops prompting.
        _needsSignIn.value = false
        _consentRequired.value = null
        val newToken = token.token

        when (val folder = drive.ensureFolder(newToken)) {
          is DriveClient.Result.Failure -> {
            // A rejected token is handed to auth.invalidate before the whole queue is marked with
            // the folder's failure code.
            if (folder.authRejected) auth.invalidate(newToken)
            markAll(queue, folder.code)
            return@withLock
          }
          is DriveClient.Result.Success -> {
            val folderId = folder.value
            Log.i(TAG, "uploading ${queue.size} recording(s), newest first")
            for (recording in queue) {
              if (!uploadOne(newToken, folderId, recording)) {
                // uploadOne asked to stop the rest of the pass
                break
              }
            }
          }
        }
      }
    }
  }

  /**
   * @return false to stop the rest of the pass, true to continue.
   */
  private suspend fun uploadOne(
    token: String,
    folderId: String,
    recording: RecordingEntity
  ): Boolean {
    val audio = File(recording.fileUri)
    if (!audio.exists()) {
      // The file is gone; it can never upload.
      Log.w(TAG, "#${recording.id}: file is gone, skipping")
      // Returns true so one missing file does not stop the rest of the pass.
      return true
    }
    // The sidecar sits beside the audio file; when it does not exist, the audio alone counts as a
    // full upload.
    val sidecar = File(audio.parentFile, FileNaming.sidecarFileName(audio.name))

    // Clears the old failure code and stamps the attempt before any network call; backupState is
    // left as it was until the outcome is known.
    recordingDao.update(recording.copy(backupFailureCode = null, backupAttemptedAt = System.currentTimeMillis()))

    val audioUpload = drive.upload(token, folderId, audio, "audio/ogg")
    if (audioUpload is DriveClient.Result.Failure) {
      if (audioUpload.authRejected) auth.invalidate(token)
      mark(recording, audioUpload.code, audioUpload.message)
      // Only a server error lets the pass go on to the next recording
      return audioUpload.code == BackupFailureCode.SERVER_ERROR
    }

    // The sidecar JSON file.
    if (sidecar.exists()) {
      val sidecarUpload = drive.upload(token, folderId, sidecar, "application/json")
      if (sidecarUpload is DriveClient.Result.Failure) {
        // An incomplete upload is not "uploaded". Say that plainly
        mark(recording, sidecarUpload.code, "audio uploaded, sidecar failed: ${sidecarUpload.message}")
        // The row goes to FAILED with no driveFileId, so a later pass uploads the audio again
        // along with the sidecar.
        return sidecarUpload.code == BackupFailureCode.SERVER_ERROR
      }
    }

    val now = System.currentTimeMillis()
    recordingDao.update(
      recording.copy(
        backupState = BackupState.UPLOADED,
        backupFailureCode = null,
        backupAttemptedAt = now,
        uploadedAt = now,
        driveFileId = (audioUpload as DriveClient.Result.Success).value
      )
    )
    // Written after each recording, not once per pass, so it moves forward even if a later
    // recording fails.
    appStateDao.setLastBackupAt(System.currentTimeMillis())
    Log.i(TAG, "#${recording.id} uploaded as ${audioUpload.value}")
    return true
  }

  private suspend fun mark(
    recording: RecordingEntity,
    code: BackupFailureCode,
    message: String
  ) {
    Log.w(TAG, "#${recording.id} backup failed (${code.wire}): $message")
    recordingDao.update(
      recording.copy(
        backupState = BackupState.FAILED,
        backupFailureCode = code,
        backupAttemptedAt = System.currentTimeMillis()
      )
    )
  }

  private suspend fun markAll(recordings: List<RecordingEntity>, code: BackupFailureCode) {
    for (recording in recordings) {
      mark(recording, code, "queue could not start")
    }
  }

  /**
   * Upload pass with exponential backoff. After [run] completes, if any
   * recording is still not uploaded, sleeps [FIRST_RETRY_MS] (doubling each
   * time) and tries again — up to [RETRY_ATTEMPTS] total passes.
   *
   * Launched on [appScope].
   */
  fun runWithRetries() {
    appScope.launch {
      var delayMs = FIRST_RETRY_MS
      repeat(RETRY_ATTEMPTS) { attempt ->
        run()
        val anyNotUploaded = recordingDao.mostRecent(Int.MAX_VALUE)
          .any { it.backupState != BackupState.UPLOADED }
        // Stops early once no row is left outside UPLOADED; a row skipped because its file is gone
        // keeps its old state and so keeps counting.
        if (!anyNotUploaded) return@launch
        // No sleep after the last pass: 5 passes give 4 sleeps of 30 s, 60 s, 120 s and 240 s, 450
        // s in all.
        if (attempt < RETRY_ATTEMPTS - 1) {
          delay(delayMs)
          delayMs *= 2
        }
      }
    }
  }

  private fun networkAllows(requirement: UploadNetwork): Boolean {
    // A missing service, no active network or no capabilities all count as "not allowed", which
    // defers the pass.
    val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val active = connectivity.activeNetwork ?: return false
    val capabilities = connectivity.getNetworkCapabilities(active) ?: return false
    if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false

    return when (requirement) {
      UploadNetwork.ANY -> true
      UploadNetwork.UNMETERED ->
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
  }

  private fun isCharging(): Boolean {
    // Without a BatteryManager the phone counts as not charging, so a charging-only setting defers
    // every pass.
    val battery = context.getSystemService(BatteryManager::class.java) ?: return false
    return battery.isCharging
  }

  companion object {
    private const val TAG = "CV.Backup"

    /** Retry schedule — 30 s, 1 m, 2 m, 4 m (≈ 7.5 min worst case). */
    private const val RETRY_ATTEMPTS = 5
    private const val FIRST_RETRY_MS = 30_000L
  }
}
