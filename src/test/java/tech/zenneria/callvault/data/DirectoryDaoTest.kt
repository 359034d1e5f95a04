/*
 * Checks the directory DAO over a fresh database. Entries are keyed by number, so an upsert
 * replaces the whole row. Rule and entry updates accept nulls. Search patterns match an entry's
 * label or number and an organisation's name, and organisation names must be unique.
 */
package tech.zenneria.callvault.data

import android.database.sqlite.SQLiteConstraintException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zenneria.callvault.data.db.entity.DirectoryEntryEntity
import tech.zenneria.callvault.data.db.entity.OrganisationEntity
import tech.zenneria.callvault.data.model.RecordRule

@RunWith(RobolectricTestRunner::class)
class DirectoryDaoTest : DbFixture() {
    private val dao get() = db.directoryDao()

    @Test fun upsertReplacesTheEntryForTheSameNumber() = runBlocking {
        val org = dao.insertOrganisation(OrganisationEntity(name = "Acme"))
        dao.upsertEntry(DirectoryEntryEntity(numberE164 = "+441", label = "Desk", recordRule = RecordRule.BLOCK))
        // The second upsert for +441 replaces the row instead of merging it. The label becomes
        // Sales, the organisation is set, and the BLOCK rule from the first entry does not carry
        // over.
        val id = dao.upsertEntry(DirectoryEntryEntity(numberE164 = "+441", label = "Sales", organisationId = org))
        assertEquals(DirectoryEntryEntity(id, "+441", "Sales", org, null), dao.entryForNumber("+441"))
        // Only one entry exists for the number after both upserts.
        assertEquals(1, dao.observeEntries().first().size)
        assertEquals(null, dao.entryForNumber("+442"))
        assertEquals("Acme", dao.organisationById(org)?.name)
    }

    @Test fun updateRuleAndEntryTakeNulls() = runBlocking {
        val org = dao.insertOrganisation(OrganisationEntity(name = "Acme"))
        val id = dao.upsertEntry(DirectoryEntryEntity(numberE164 = "+441", label = "Desk", organisationId = org))
        dao.updateRule(id, RecordRule.ALLOW)
        assertEquals(RecordRule.ALLOW, dao.entryForNumber("+441")?.recordRule)
        // A null rule clears the ALLOW set above.
        dao.updateRule(id, null)
        // Null label and organisation clear both fields, which leaves only the id and number.
        dao.updateEntry(id, null, null)
        assertEquals(DirectoryEntryEntity(id, "+441", null, null, null), dao.entryForNumber("+441"))
        dao.deleteEntry(id)
        assertEquals(emptyList<DirectoryEntryEntity>(), dao.observeEntries().first())
    }

    @Test fun searchMatchesLabelOrNumberAndOrganisationName() = runBlocking {
        dao.upsertEntry(DirectoryEntryEntity(numberE164 = "+447700900123", label = null))
        dao.upsertEntry(DirectoryEntryEntity(numberE164 = "+441", label = "Bank line"))
        dao.insertOrganisation(OrganisationEntity(name = "ACME Bank"))
        dao.insertOrganisation(OrganisationEntity(name = "Other"))
        // Callers supply the `%` wildcards. "%bank%" matches the label "Bank line" despite the
        // capital B, and does not match the entry with a null label.
        assertEquals(listOf("+441"), dao.searchEntries("%bank%").map { it.numberE164 })
        // The number is matched as a substring: "0900" sits inside +447700900123.
        assertEquals(listOf("+447700900123"), dao.searchEntries("%0900%").map { it.numberE164 })
        // Lower-case "bank" matches "ACME Bank", so the organisation search ignores ASCII case
        // too.
        assertEquals(listOf("ACME Bank"), dao.searchOrganisations("%bank%").map { it.name })
        assertEquals(listOf("ACME Bank", "Other"), dao.observeOrganisations().first().map { it.name })
    }

    @Test fun organisationNamesAreUnique() = runBlocking {
        dao.insertOrganisation(OrganisationEntity(name = "Acme"))
        // The unique index on the name rejects the duplicate with a constraint exception.
        assertThrows(SQLiteConstraintException::class.java) {
            // `assertThrows` takes a plain lambda, so the suspending insert needs its own
            // `runBlocking`.
            runBlocking { dao.insertOrganisation(OrganisationEntity(name = "Acme")) }
        }
        // Without this, the block would return the caught exception, and JUnit accepts only test
        // methods that return nothing.
        Unit
    }
}
