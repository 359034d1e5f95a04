package tech.zenneria.callvault

import java.io.File

import tech.zenneria.callvault.data.db.entity.RecordingEntity

/**
 * Prepares the player engine with the recording's file; the stored duration in
 * milliseconds is passed on multiplied by 1000.
 */
internal suspend fun MainActivity.prepareRecording(current: RecordingEntity) {
    // The duration is scaled before prepare, so a 2500 ms recording is passed as 2,500,000.
    playerController.engine.prepare(File(current.fileUri), current.durationMs * 1000)
}
