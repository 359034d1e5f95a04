/*
 * Pairs a nullable organisation id and name with a list of directory rows.
 */
package tech.zenneria.callvault.ui.directory

data class DirectoryGroup(
  val organisationId: Long?,
  val name: String?,
  val entries: List<DirectoryRowState>,
)
