package tech.zenneria.callvault.ui.health

import android.content.Context
import android.os.PowerManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import tech.zenneria.callvault.data.db.dao.AppStateDao
import tech.zenneria.callvault.data.db.dao.SettingsDao
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.shizuku.ShizukuManager
import tech.zenneria.callvault.storage.RecordingStorage
import tech.zenneria.callvault.telephony.BroadcastWatchdog

/**
 * Aggregates the live subsystem signals that the Health screen surfaces.
 *
 * The combined flow re-emits whenever the app state, Shizuku state or
 * settings change, and additionally on every [ticker] tick.
 */
@Singleton
class HealthMonitor @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appStateDao: AppStateDao,
    private val settingsDao: SettingsDao,
    private val storage: RecordingStorage,
    private val shizukuManager: ShizukuManager,
) {
    private val watchdog: BroadcastWatchdog by lazy { BroadcastWatchdog(context) }

    /**
     * Periodic re-evaluation tick used to refresh derived fields that have
     * no upstream Flow signal, such as the watchdog's watch mode and
     * [BroadcastWatchdog.consecutiveMisses], free storage and the battery
     * optimisation exemption.
     */
    private val ticker = flow {
        // Emits before the first delay so combine gets its first value at once instead of after 5
        // seconds. The loop ends when the collector is cancelled, because delay is cancellable.
        while (true) {
            emit(Unit)
            delay(LIVE_REFRESH_MS)
        }
    }

    /**
     * combine emits nothing until all four sources have emitted at least once. Each collector runs
     * its own ticker.
     */
    val state: Flow<HealthState> = combine(
        appStateDao.observe(),
        shizukuManager.state,
        settingsDao.observe(),
        ticker,
    ) { appState, shizuku, settings, _ ->
        val effectiveSettings = settings ?: SettingsEntity()
        // A null settings row falls back to default SettingsEntity values.
        val storageRoot = storage.recordingsDirectory(effectiveSettings.storageLocation)
        val freeBytes = storage.freeBytes(storageRoot)
        // If PowerManager is unavailable, the battery exemption is reported as not granted.
        val pm = context.getSystemService(PowerManager::class.java)
        // storageHealthy is true when freeBytes is negative (unknown), or when at least 64 MiB
        // (67,108,864 bytes) is free. bindFailureReason is null whenever Shizuku is armed.
        HealthState(
            armed                 = shizuku.isArmed,
            captureRoute          = appState?.currentCaptureRoute,
            shizukuBound          = shizuku.isArmed,
            shizukuServerRunning  = shizukuManager.isServerRunning,
            lastBindAt            = appState?.lastBindAt,
            bindLostAt            = appState?.bindLostAt,
            bindFailureReason     = shizuku.lastError.takeIf { !shizuku.isArmed },
            lastRecordingAt       = appState?.lastRecordingAt,
            lastBackupAt          = appState?.lastBackupAt,
            storageLabel          = storageLabel(storageRoot.absolutePath),
            storageFreeBytes      = freeBytes,
            storageHealthy        = freeBytes < 0L || freeBytes >= 64L * 1024L * 1024L,
            batteryExclusionGranted = pm?.isIgnoringBatteryOptimizations(context.packageName) == true,
            watchMode             = watchdog.watchModeEnabled,
            broadcastMisses       = watchdog.consecutiveMisses,
        )
    }

    private fun storageLabel(path: String): String {
        // Coarse identifier: paths under the first available app-specific
        // external files directory count as internal storage.
        val primary = context.getExternalFilesDirs(null).filterNotNull().firstOrNull()?.absolutePath
        // Any path outside the first non-null directory, including a second external volume, is
        // labelled "SD card".
        return if (primary != null && path.startsWith(primary)) "Internal" else "SD card"
    }

    companion object {
        /** Interval between ticker emissions. */
        private const val LIVE_REFRESH_MS: Long = 5_000L
    }
}
