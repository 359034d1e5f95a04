/*
 * Gives each kind of search match its section header text.
 */
package tech.zenneria.callvault.ui.search

/** Section headers in match-type order. */
enum class MatchType(val header: String) {
    ORGANISATIONS("Organisations"),
    NUMBERS("Numbers"),
    AGENT_NAMES("Agent names"),
    REFERENCE_CODES("Reference codes"),
    NOTES("Notes"),
    /**
     * This header is a phrase rather than the constant's name.
     */
    TRANSCRIPTS("What was said"),
}
