package tech.zenneria.callvault

import tech.zenneria.callvault.player.PlayerController

/**
 * Passes each name straight through, including empty strings, with no checks here.
 */
internal class RenameFunctionReference(private val receiver: PlayerController) : (String) -> Unit {
  override fun invoke(name: String) {
    receiver.rename(name)
  }
}
