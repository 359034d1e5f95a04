package tech.zenneria.callvault

import android.app.Application
import android.util.Log
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tech.zenneria.callvault.backup.BackupQueue
import tech.zenneria.callvault.data.db.dao.AppStateDao
import tech.zenneria.callvault.data.db.dao.SettingsDao
import tech.zenneria.callvault.di.AppScope
import tech.zenneria.callvault.finalise.OrphanRecovery
import tech.zenneria.callvault.finalise.RecordingImporter
import tech.zenneria.callvault.finalise.RetentionSweeper
import tech.zenneria.callvault.service.ArmingNotifier
import tech.zenneria.callvault.service.RecordingNotifications
import tech.zenneria.callvault.service.RecordingService
import tech.zenneria.callvault.shizuku.ShizukuManager
import tech.zenneria.callvault.telephony.BroadcastWatchdog
import tech.zenneria.callvault.telephony.CallStateRepository
import tech.zenneria.callvault.transcribe.TranscriptionController
import tech.zenneria.callvault.ui.directory.DirectoryController

/**
 * Application entry point that runs startup setup and recovery and supplies WorkManager with its
 * configuration.
 */
@HiltAndroidApp(Application::class)
class CallVaultApp : Hilt_CallVaultApp(), Configuration.Provider {

    @Inject lateinit var shizukuManager: ShizukuManager
    @Inject lateinit var appStateDao: AppStateDao
    @Inject lateinit var settingsDao: SettingsDao
    @Inject lateinit var orphanRecovery: OrphanRecovery
    @Inject lateinit var retentionSweeper: RetentionSweeper
    @Inject lateinit var backupQueue: BackupQueue
    @Inject lateinit var directoryController: DirectoryController
    @Inject lateinit var transcriptionController: TranscriptionController
    @Inject lateinit var recordingImporter: RecordingImporter
    @Inject lateinit var armingNotifier: ArmingNotifier
    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject @field:AppScope lateinit var appScope: CoroutineScope

    override fun onCreate() {
        // Hilt injects the fields above during super.onCreate(), so this call must come before any
        // of them is used.
        super.onCreate()

        // Seed the call-state baseline from the current context.
        CallStateRepository.seedFrom(this)

        // Notification channels must exist before any notification is posted.
        RecordingNotifications.createChannels(this)

        shizukuManager.start()

        // Reminder notification for what is still needed before recording can start.
        armingNotifier.start()

        // Check broadcast delivery and start watching if needed; failures are only logged.
        runCatching {
            // Both calls share one runCatching, so if evaluate() throws, startWatchingIfNeeded()
            // is skipped and the error is only logged.
            BroadcastWatchdog(this).evaluate()
            RecordingService.startWatchingIfNeeded(this)
        }.onFailure { Log.w("CV.App", "watchdog check failed: ${it.message}") }

        orphanRecovery.recoverAsync()
        directoryController.normaliseExistingEntries()
        retentionSweeper.sweepAsync()

        // Make sure the singleton rows exist.
        appScope.launch {
            // These run first so the later steps in this coroutine only start once both rows
            // exist.
            appStateDao.ensureRow()
            settingsDao.ensureRow()
            // Reset transcription state left stuck by a previous run.
            transcriptionController.reconcileStuckState()
            // Index recordings on disk that are missing from the database.
            val importResult = recordingImporter.importUnindexed()
            // Only logs when something was imported or failed; a start where every recording is
            // already indexed stays silent.
            if (importResult.imported > 0 || importResult.failed > 0) {
                Log.i(
                    "CV.Import",
                    "startup import: ${importResult.imported} imported, " +
                        "${importResult.skipped} already indexed, ${importResult.failed} failed",
                )
            }
            // Queue backups for recordings that still lack one.
            backupQueue.runAsync()
        }
    }

    /**
     * The Hilt factory lets WorkManager build workers with injected dependencies; only INFO-level
     * and higher WorkManager logs are emitted.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .setMinimumLoggingLevel(Log.INFO)
            .build()
}
