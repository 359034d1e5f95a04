/*
 * Lists the app's tabs in declaration order, each with its display label.
 */
package tech.zenneria.callvault.ui.components

enum class CvTab(val label: String) {
    CALLS("Calls"), SEARCH("Search"), DIRECTORY("Directory"), HEALTH("Health"),
}
