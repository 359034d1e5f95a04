/*
 * Holds one selectable filter value with its label and count.
 */
package tech.zenneria.callvault.ui.calls

data class FilterOption<T>(val value: T, val label: String, val count: Int)
