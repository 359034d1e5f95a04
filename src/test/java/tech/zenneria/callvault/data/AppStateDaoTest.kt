/*
 * Checks the DAO for the single app-state row. `setBound` writes only the timestamp for its
 * direction. Setters change nothing until `ensureRow` has created the row, and a repeated
 * `ensureRow` leaves the stored values alone.
 */
package tech.zenneria.callvault.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zenneria.callvault.data.db.entity.AppStateEntity
import tech.zenneria.callvault.data.model.CaptureRoute

@RunWith(RobolectricTestRunner::class)
class AppStateDaoTest : DbFixture() {
    private val dao get() = db.appStateDao()

    @Test fun setBoundWritesOnlyItsOwnTimestamp() = runBlocking {
        dao.ensureRow()
        dao.setBound(true, 1_000)
        assertEquals(AppStateEntity(shizukuBound = true, lastBindAt = 1_000), dao.get())
        // Unbinding records `bindLostAt` 2 000 and leaves `lastBindAt` at 1 000 from the earlier
        // bind.
        dao.setBound(false, 2_000)
        assertEquals(AppStateEntity(shizukuBound = false, lastBindAt = 1_000, bindLostAt = 2_000), dao.get())
    }

    @Test fun settersNeedTheRowThatEnsureRowKeeps() = runBlocking {
        // No row exists yet, so the update has nothing to hit and `get` still returns null.
        dao.setLastRecordingAt(5)
        assertEquals(null, dao.get())
        dao.ensureRow()
        dao.setLastRecordingAt(5); dao.setLastBackupAt(6); dao.setCurrentCaptureRoute(CaptureRoute.SHIZUKU_DUAL)
        // A second `ensureRow` must not reset the three values just set.
        dao.ensureRow()
        assertEquals(AppStateEntity(lastRecordingAt = 5, lastBackupAt = 6, currentCaptureRoute = CaptureRoute.SHIZUKU_DUAL),
            dao.observe().first())
    }
}
