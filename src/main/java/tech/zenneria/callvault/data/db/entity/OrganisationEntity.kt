/*
 * Holds an organisation's name and a numeric id that defaults to 0.
 */
package tech.zenneria.callvault.data.db.entity

data class OrganisationEntity(
    val id: Long = 0,
    val name: String,
)
