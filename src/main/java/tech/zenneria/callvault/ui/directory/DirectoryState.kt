package tech.zenneria.callvault.ui.directory

/**
 * Defaults to an empty group list, so DirectoryState() needs no arguments.
 */
internal data class DirectoryState(val groups: List<DirectoryGroup> = emptyList())
