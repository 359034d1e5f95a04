package tech.zenneria.callvault

import tech.zenneria.callvault.ui.search.SearchController

/**
 * Wraps SearchController.clear as a () -> Unit for UI callbacks.
 */
private class ClearSearchAction(private val controller: SearchController) : () -> Unit {

    override fun invoke() {
        controller.clear()
    }
}
