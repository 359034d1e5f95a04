package tech.zenneria.callvault

import tech.zenneria.callvault.player.PlayerController

/**
 * Wraps the player's verifyHash as a no-argument callback for the UI.
 */
internal class VerifyHashFunctionReference(private val receiver: PlayerController) : () -> Unit {
  override fun invoke() {
    receiver.verifyHash()
  }
}
