package tech.zenneria.callvault.ui.components

/** What the status banner is showing. */
sealed interface BannerState {
    data object Armed : BannerState
    /**
     * Elapsed time arrives as preformatted text; number is nullable, so display must handle its
     * absence.
     */
    data class Recording(val elapsedLabel: String, val number: String?) : BannerState
    data object NotArmed : BannerState
}
