/*
 * Enumerates five filter dimensions, each paired with a human-readable title.
 */
package tech.zenneria.callvault.ui.calls

enum class FilterDimension(val title: String) {
    MONTH("Month"), KIND("Type"), ORGANISATION("Organisation"),
    TRANSCRIPT("Transcript"), BACKUP("Backup"),
}
