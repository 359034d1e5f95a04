package tech.zenneria.callvault

/**
 * Forwards the text unchanged, so any formatting must happen before the call.
 */
class CopyToClipboardFunctionReference(private val receiver: MainActivity) : (String) -> Unit {
  override fun invoke(text: String) {
    receiver.copyToClipboard(text)
  }
}
