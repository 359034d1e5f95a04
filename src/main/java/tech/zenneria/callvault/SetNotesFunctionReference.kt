package tech.zenneria.callvault

import tech.zenneria.callvault.player.PlayerController

/**
 * Passes the notes straight through; empty strings are not filtered out here.
 */
internal class SetNotesFunctionReference(private val receiver: PlayerController) : (String) -> Unit {
  override fun invoke(notes: String) {
    receiver.setNotes(notes)
  }
}
