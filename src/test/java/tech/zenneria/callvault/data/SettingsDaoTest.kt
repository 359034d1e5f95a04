/*
 * Checks that a fresh database has no settings row and that `ensureRow` seeds one equal to
 * `SettingsEntity`'s defaults. A later `ensureRow` must keep a row changed by `update`.
 */
package tech.zenneria.callvault.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.model.Retention
import tech.zenneria.callvault.data.model.UploadNetwork

@RunWith(RobolectricTestRunner::class)
class SettingsDaoTest : DbFixture() {
    private val dao get() = db.settingsDao()

    @Test fun ensureRowSeedsDefaultsOnceAndUpdatePersists() = runBlocking {
        assertNull(dao.get())
        dao.ensureRow()
        assertEquals(SettingsEntity(), dao.get())
        val changed = SettingsEntity(googleAccount = "a@example.org", uploadNetwork = UploadNetwork.UNMETERED,
            retention = Retention.entries.last(), encryptAtRest = true)
        dao.update(changed)
        // Repeating the seed must not restore the defaults over the changed account, network,
        // retention and encryption values.
        dao.ensureRow()
        assertEquals(changed, dao.observe().first())
    }
}
