package tech.zenneria.callvault.ui.search

/** Results for one match type. */
data class SearchGroup(val type: MatchType, val results: List<SearchResult>)
