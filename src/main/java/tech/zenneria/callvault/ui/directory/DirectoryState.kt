/*
 * Holds the directory groups; by default the list is empty, so a new state has no groups.
 */
package tech.zenneria.callvault.ui.directory

data class DirectoryState(val groups: List<DirectoryGroup> = emptyList())
