/*
 * Checks that the retention sweep removes old, unprotected recordings together with their sidecars
 * and leaves everything else alone. Rows are given start times relative to now, the retention
 * setting is set, and sweep is run once. The test then reads back which rows survived and which
 * files still exist.
 */
package tech.zenneria.callvault.finalise

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.model.Retention

@RunWith(RobolectricTestRunner::class)
class RetentionSweeperTest : RecordsFixture() {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1_000.
     */
    private val day = 86_400_000L

    @Test fun oldUnprotectedGoesWithItsSidecarWhileProtectedRecentAndUnmountedStay() = runBlocking {
        val dao = db.recordingDao()
        // DAYS_30 makes any row started more than 30 days ago a candidate, unless something below
        // keeps it.
        db.settingsDao().ensureRow(SettingsEntity(retention = Retention.DAYS_30))
        val now = System.currentTimeMillis()
        val old = File(dir, "old.ogg")
        // 31 days old is past the 30-day limit, so this row, its audio and its sidecar must all
        // go.
        val oldId = dao.insert(filed(old, now - 31 * day))
        // Same age as the removed row, but the protected flag must keep both the row and its
        // files.
        val keptId = dao.insert(filed(File(dir, "kept.ogg"), now - 31 * day, isProtected = true))
        // 29 days old is still inside the limit.
        val recentId = dao.insert(filed(File(dir, "recent.ogg"), now - 29 * day))
        // A volume that is not mounted: its folder is absent, so its old row stays.
        val absentId = dao.insert(filed(File(dir, "x.ogg"), now - 31 * day).copy(fileUri = "/mnt/gone/x.ogg"))

        RetentionSweeper(dao, db.settingsDao(), scope).sweep()

        assertEquals(null, dao.byId(oldId))
        assertFalse(old.exists())
        assertFalse(sidecarOf(old).exists())
        // Only the old unprotected row is missing; the protected, recent and unmounted rows all
        // remain.
        assertEquals(setOf(absentId, recentId, keptId), dao.mostRecent(10).map { it.id }.toSet())
        assertTrue(File(dir, "kept.ogg").exists() && sidecarOf(File(dir, "kept.ogg")).exists())
    }

    @Test fun foreverSweepsNothing() = runBlocking {
        val dao = db.recordingDao()
        db.settingsDao().ensureRow(SettingsEntity(retention = Retention.FOREVER))
        // Started 1 s after the epoch, far older than any limit, yet FOREVER must keep it.
        val id = dao.insert(filed(File(dir, "ancient.ogg"), 1_000L))
        RetentionSweeper(dao, db.settingsDao(), scope).sweep()
        assertTrue(dao.byId(id) != null && File(dir, "ancient.ogg").exists())
    }
}
