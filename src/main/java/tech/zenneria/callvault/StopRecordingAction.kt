package tech.zenneria.callvault

/**
 * Wraps stopRecording as a () -> Unit for UI callbacks.
 */
private class StopRecordingAction(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.stopRecording()
    }
}
