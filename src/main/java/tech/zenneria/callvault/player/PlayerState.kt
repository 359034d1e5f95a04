package tech.zenneria.callvault.player

import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.transcribe.TranscriptionController

/** Everything the player screen shows for the recording it is currently opening. */
data class PlayerState(
    val recording: RecordingEntity? = null,
    val organisationName: String? = null,
    /** Null until the analysis has finished. */
    val analysis: AudioAnalysis? = null,
    val analysing: Boolean = false,
    val analysisFailed: Boolean = false,
    val verification: HashVerification = HashVerification.NotChecked,
    /** The recording's file could not be found. */
    val missingFile: Boolean = false,
    /** Transcript status. */
    val transcript: TranscriptionController.View = TranscriptionController.View(),
    /** Whether the transcript bottom sheet is currently showing. */
    val transcriptOpen: Boolean = false,
)
