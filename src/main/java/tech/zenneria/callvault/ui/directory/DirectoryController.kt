package tech.zenneria.callvault.ui.directory

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tech.zenneria.callvault.data.db.dao.DirectoryDao
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.entity.DirectoryEntryEntity
import tech.zenneria.callvault.data.db.entity.OrganisationEntity
import tech.zenneria.callvault.data.model.RecordRule
import tech.zenneria.callvault.finalise.NumberNormaliser

/**
 * Manages the known-contact directory.
 *
 * Call numbers are normalised to E.164 on save ([NumberNormaliser]) so differently
 * formatted entries of the same number resolve to a single row.
 */
@Singleton
class DirectoryController @Inject constructor(
    internal val directoryDao: DirectoryDao,
    internal val recordingDao: RecordingDao,
    private val numberNormaliser: NumberNormaliser,
    private val appScope: CoroutineScope,
) {
    /** The directory grouped by organisation, observed live. */
    val state: Flow<DirectoryState> = combine(
        directoryDao.observeEntries(),
        directoryDao.observeOrganisations(),
    ) { entries, organisations ->
        val rows = entries.map { it.toRow() }
        // Groups are ordered by organisation name, and rows by number within each group.
        val byOrg = rows.groupBy { it.organisationId }
        val groups = organisations
            .sortedBy { org -> org.name }
            .map { org -> DirectoryGroup(org.id, org.name, byOrg[org.id].orEmpty().sortedBy { it.number }) }
            .toMutableList()
        // Entries without an organisation form a trailing unnamed group, added only when there are
        // any.
        byOrg[null]?.takeIf { orphans -> orphans.isNotEmpty() }?.let { orphans ->
            groups += DirectoryGroup(null, null, orphans.sortedBy { it.number })
        }
        DirectoryState(groups.toList())
    }

    /**
     * Adds or edits an entry. [number] is normalised to E.164 before it is stored, so the
     * row matches the recordings filed against the same number. Any [organisationName] is
     * resolved to a record, creating it on first use.
     *
     * When [applyToExisting] is `true`, already-saved calls from this number are assigned to
     * [organisationName] too (null name clears their organisation).
     */
    fun saveEntry(
        id: Long?,
        number: String,
        label: String?,
        organisationName: String?,
        recordRule: RecordRule?,
        applyToExisting: Boolean = false,
    ) {
        // A blank number is ignored and nothing is launched.
        if (number.isBlank()) return
        // Fall back to the trimmed entry when it cannot be normalised.
        val normalised = numberNormaliser.toE164(number) ?: number.trim()
        // The write runs on appScope, so this returns before the row is stored.
        appScope.launch {
            // Reuses an organisation whose name matches case-insensitively; otherwise inserts one,
            // and if the insert returns a non-positive id, looks the name up again by exact match.
            // A blank name gives a null organisation.
            val organisationId = organisationName?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
                directoryDao.searchOrganisations(name)
                    .firstOrNull { existing -> existing.name.equals(name, ignoreCase = true) }?.id
                    ?: directoryDao.insertOrganisation(OrganisationEntity(name = name))
                        .takeIf { inserted -> inserted > 0 }
                    ?: directoryDao.searchOrganisations(name).firstOrNull { it.name == name }?.id
            }
            val cleanLabel = label?.trim()?.takeIf { it.isNotEmpty() }
            if (id == null) {
                directoryDao.upsertEntry(
                    DirectoryEntryEntity(
                        numberE164 = normalised,
                        label = cleanLabel,
                        organisationId = organisationId,
                        recordRule = recordRule,
                    ),
                )
            } else {
                // Editing keeps the stored number; the normalised number is used only for the
                // backfill below.
                directoryDao.updateRule(id, recordRule)
                directoryDao.updateEntry(id, label = cleanLabel, organisationId = organisationId)
            }
            // Backfill/clear the organisation on already-saved calls from this number.
            if (applyToExisting) {
                recordingDao.setOrganisationForNumber(normalised, organisationId)
            }
        }
    }

    /** Number of already-saved recordings for [number]. */
    suspend fun existingCallsFor(number: String?): Int {
        if (number.isNullOrBlank()) return 0
        // Uses the same fallback as saveEntry, so the count matches the numbers recordings are
        // filed under.
        val numberE164 = numberNormaliser.toE164(number) ?: number.trim()
        return recordingDao.countForNumber(numberE164)
    }

    fun createOrganisation(name: String) {
        if (name.isBlank()) return
        // Unlike saveEntry, this does not first look for an existing organisation with the same
        // name.
        appScope.launch { directoryDao.insertOrganisation(OrganisationEntity(name = name.trim())) }
    }

    /**
     * One-shot repair: re-normalise every stored entry to E.164, replacing each entry whose
     * stored number differs from its normalised form.
     */
    fun normaliseExistingEntries() {
        appScope.launch {
            // Works on one snapshot of the entries. Numbers that cannot be normalised are left
            // unchanged.
            val entries = directoryDao.observeEntries().first()
            for (entry in entries) {
                val normalised = numberNormaliser.toE164(entry.numberE164) ?: continue
                if (normalised == entry.numberE164) continue
                // Drop the old un-normalised row, then store it again under the normalised number.
                directoryDao.deleteEntry(entry.id)
                directoryDao.upsertEntry(entry.copy(id = 0, numberE164 = normalised))
            }
        }
    }

    fun deleteEntry(id: Long) {
        appScope.launch { directoryDao.deleteEntry(id) }
    }

    suspend fun organisationNameFor(organisationId: Long?): String {
        // A null id, or one with no matching organisation, gives an empty string.
        if (organisationId == null) return ""
        return directoryDao.organisationById(organisationId)?.name.orEmpty()
    }

    private fun DirectoryEntryEntity.toRow() = DirectoryRowState(
        id = id,
        number = numberE164,
        label = label,
        organisationId = organisationId,
        recordRule = recordRule,
    )
}
