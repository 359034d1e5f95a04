package tech.zenneria.callvault

import tech.zenneria.callvault.service.RecordingNotifications

private class TranscriptionWarningTask(private val activity: MainActivity) {

    suspend fun run() {
        val transcriptionController = activity.transcriptionController
        val playerController = activity.playerController
        val playerState = playerController.state.value
        val recordingId = playerState.recording?.id ?: -1L
        val warning = transcriptionController.warningFor(recordingId)
        // A warning never blocks transcription; it is only posted as a notification, and
        // transcribe runs either way.
        if (warning != null) {
            RecordingNotifications.postTranscriptionWarning(
                activity,
                warning + " Transcribing anyway.",
            )
        }
        playerController.transcribe()
    }
}
