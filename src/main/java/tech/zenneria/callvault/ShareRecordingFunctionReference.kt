package tech.zenneria.callvault

/**
 * Holds the activity, so it shouldn't be kept longer than the activity lives.
 */
class ShareRecordingFunctionReference(private val receiver: MainActivity) : () -> Unit {
  override fun invoke() {
    receiver.shareRecording()
  }
}
