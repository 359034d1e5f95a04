package tech.zenneria.callvault.ui.health

import tech.zenneria.callvault.data.model.CaptureRoute

/**
 * Aggregate snapshot of every signal the Health screen surfaces. Built by
 * [HealthMonitor] from Room, the watchdog and the Shizuku state flow.
 */
data class HealthState(
    val armed: Boolean = false,
    val captureRoute: CaptureRoute? = null,
    val shizukuBound: Boolean = false,
    val shizukuServerRunning: Boolean = false,
    val lastBindAt: Long? = null,
    val bindLostAt: Long? = null,
    val bindFailureReason: String? = null,
    val lastRecordingAt: Long? = null,
    val lastBackupAt: Long? = null,
    val storageLabel: String = "",
    val storageFreeBytes: Long = 0L,
    val storageHealthy: Boolean = true,
    val batteryExclusionGranted: Boolean = false,
    val watchMode: Boolean = false,
    val broadcastMisses: Int = 0,
) {
    /** True when capture is not armed, storage is unhealthy or the battery exemption is missing. */
    val needsAttention: Boolean
        get() = !armed || !storageHealthy || !batteryExclusionGranted
}
