package tech.zenneria.callvault.ui.labelling

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tech.zenneria.callvault.data.db.dao.DirectoryDao
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.entity.DirectoryEntryEntity
import tech.zenneria.callvault.data.db.entity.RecordingEntity

/**
 * Saves the user's labels on a recording and drives the labelling flow.
 * Skipping leaves the recording queued.
 */
@Singleton
class LabellingController @Inject constructor(
    private val recordingDao: RecordingDao,
    private val directoryDao: DirectoryDao,
    private val appScope: CoroutineScope,
) {

    /** Recordings with no labels yet. */
    val unlabelled: Flow<List<RecordingEntity>> = recordingDao.observeUnlabelled()

    suspend fun recording(id: Long): RecordingEntity? = recordingDao.byId(id)

    /**
     * Persists the labels in app scope; optionally adds the number to the
     * directory if it has no entry yet.
     */
    fun save(
        recording: RecordingEntity,
        agentName: String?,
        reference: String?,
        alwaysLabelNumber: Boolean,
    ) {
        // Launched in appScope, so save returns before anything is written and the work is bound
        // to appScope rather than the caller.
        appScope.launch {
            // Labels are written first so the early return below can never skip them.
            recordingDao.setLabels(
                id = recording.id,
                agentName = agentName.orNull(),
                reference = reference.orNull(),
                labelledAt = System.currentTimeMillis(),
            )
            if (alwaysLabelNumber) {
                // A missing or blank number ends the coroutine here; the labels are already saved.
                val number = recording.numberE164?.takeIf { it.isNotBlank() } ?: return@launch
                // An existing directory entry is left untouched; only unknown numbers get one.
                if (directoryDao.entryForNumber(number) == null) {
                    directoryDao.upsertEntry(
                        DirectoryEntryEntity(
                            numberE164 = number,
                            label = recording.contactNameSnapshot,
                        ),
                    )
                }
            }
        }
    }

    /** Leaves the recording queued for a later pass. */
    fun skip() = Unit

    /** One-shot read of the first queued recording's id (null if everything is labelled). */
    suspend fun firstUnlabelledId(): Long? = unlabelled.first().firstOrNull()?.id

    /**
     * Trims input and maps blank to null, e.g. "  " gives null and " A1 " gives "A1".
     */
    private fun String?.orNull(): String? =
        this?.trim()?.takeIf { it.isNotEmpty() }
}
