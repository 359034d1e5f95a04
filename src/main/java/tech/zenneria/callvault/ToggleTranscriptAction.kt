package tech.zenneria.callvault

import tech.zenneria.callvault.player.PlayerController

/**
 * A zero-argument callback that forwards to the player's transcript toggle.
 */
private class ToggleTranscriptAction(private val controller: PlayerController) : () -> Unit {

    override fun invoke() {
        controller.toggleTranscript()
    }
}
