package tech.zenneria.callvault.ui.search

/**
 * searched tells "no search yet" apart from a search that found nothing.
 */
data class SearchState(
    val query: String = "",
    val groups: List<SearchGroup> = emptyList(),
    val searched: Boolean = false, // whether a search has run
)
