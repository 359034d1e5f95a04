package tech.zenneria.callvault

import tech.zenneria.callvault.player.PlayerController

/**
 * Forwards the flag as given, so any toggling logic belongs to the caller.
 */
class SetProtectedFunctionReference(private val receiver: PlayerController) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) {
    receiver.setProtected(value)
  }
}
