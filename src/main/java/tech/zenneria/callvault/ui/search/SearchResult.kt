package tech.zenneria.callvault.ui.search

/** One result row. */
data class SearchResult(
    val recordingId: Long?,
    /** Main line. */
    val primary: String,
    val primaryIsMono: Boolean,
    /** Optional second line. */
    val secondary: String?,
    val secondaryIsMono: Boolean,
    val seekToMs: Long? = null,
)
