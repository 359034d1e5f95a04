package tech.zenneria.callvault.data.db.entity

import tech.zenneria.callvault.data.model.CaptureRoute

/**
 * App-state flags: Shizuku bind state, last recording/backup times and the
 * current capture route.
 */
data class AppStateEntity(
    /** Defaults to [SINGLETON_ID]. */
    val id: Int = SINGLETON_ID,
    val shizukuBound: Boolean = false,
    val lastBindAt: Long? = null,
    val bindLostAt: Long? = null,
    val lastRecordingAt: Long? = null,
    val lastBackupAt: Long? = null,
    val currentCaptureRoute: CaptureRoute? = null,
) {
    /**
     * The id defaults to SINGLETON_ID, so an entity built without an id always targets the one
     * app-state row.
     */
    companion object {
        /** Id of the single app-state row. */
        const val SINGLETON_ID = 1
    }
}
