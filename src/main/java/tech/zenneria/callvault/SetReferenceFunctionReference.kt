package tech.zenneria.callvault

import tech.zenneria.callvault.player.PlayerController

/**
 * Passes the reference straight through; empty strings are not filtered out here.
 */
internal class SetReferenceFunctionReference(private val receiver: PlayerController) : (String) -> Unit {
  override fun invoke(reference: String) {
    receiver.setReference(reference)
  }
}
