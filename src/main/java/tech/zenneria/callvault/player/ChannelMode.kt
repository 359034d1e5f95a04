package tech.zenneria.callvault.player

/** Which side of the call the player sends to the speaker. */
enum class ChannelMode(val label: String) {
    /**
     * Each constant carries a fixed label; ordinals follow this declaration order.
     */
    YOU("You"),
    THEM("Them"),
    BOTH("Both"),
}
