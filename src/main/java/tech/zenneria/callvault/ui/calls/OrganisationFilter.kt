/*
 * Tests a call row's organisationId: None matches only null, Is only that exact id.
 */
package tech.zenneria.callvault.ui.calls

sealed interface OrganisationFilter {
    fun matches(row: CallRowState): Boolean
    data object None : OrganisationFilter { override fun matches(row: CallRowState) = row.organisationId == null }
    data class Is(val id: Long) : OrganisationFilter { override fun matches(row: CallRowState) = row.organisationId == id }
}
