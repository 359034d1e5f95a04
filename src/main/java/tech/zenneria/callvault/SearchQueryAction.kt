package tech.zenneria.callvault

import tech.zenneria.callvault.ui.search.SearchController

private class SearchQueryAction(private val controller: SearchController) : (String) -> Unit {

    /**
     * Each query string is forwarded as is, including empty ones; ClearSearchAction handles
     * clearing.
     */
    override fun invoke(query: String) {
        controller.setQuery(query)
    }
}
