/*
 * Compose tests of two pieces of the calls screen, each driven by a hand-built CallsState rather
 * than a monitor. The CallsFilterBar test checks which pills and summary appear, what filter a
 * pick emits, and that Clear calls back. The CallsScreen test uses selection mode to check that
 * protected rows are left out of the delete count and that the confirmation warns about rows that
 * are not backed up.
 */
package tech.zenneria.callvault.ui.calls

import android.app.Application
import org.robolectric.annotation.Config
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zenneria.callvault.data.model.BackupState
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.ui.components.BannerState
import tech.zenneria.callvault.ui.theme.CallVaultTheme

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallsScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Positional arguments; only the id, title, protected flag and backup state vary. Every row
     * lasts 65 000 ms.
     */
    private fun row(id: Long, protected: Boolean = false, backup: BackupState = BackupState.PENDING) = CallRowState(
        id, "Call $id", false, null, Direction.INCOMING, 0, 65_000, backup, null, true, protected, null, false, null,
    )

    @Test fun filterBarPicksAValueAndSummarisesTheActiveFilter() {
        val picked = mutableListOf<CallsFilter>()
        var cleared = 0
        // Every kind is offered, but the only organisation option is None.
        val options = CallsFilterOptions(
            kinds = CallKind.entries.map { FilterOption(it, it.label, 1) },
            organisations = listOf(FilterOption(OrganisationFilter.None, "No organisation", 2)),
        )
        // This is Compose state, so assigning it later recomposes the bar without calling
        // setContent again.
        var state by mutableStateOf(CallsState(filterOptions = options, totalCount = 2, shownCount = 2))
        compose.setContent {
            CallVaultTheme { CallsFilterBar(state, onChange = { picked += it }, onClear = { cleared++ }) }
        }
        // No concrete organisation on offer: no organisation pill. No filter: no summary.
        compose.onAllNodesWithText("Organisation").assertCountEquals(0)
        compose.onAllNodesWithText("Clear").assertCountEquals(0)
        compose.onNodeWithText("Type").performClick()
        compose.onNodeWithText("Outgoing").performClick()
        // onChange receives the whole new filter, here the empty filter with only the kind set.
        assertEquals(listOf(CallsFilter(kind = CallKind.OUTGOING)), picked)
        // The option row closed with the pick.
        compose.onAllNodesWithText("Incoming").assertCountEquals(0)

        // 65 000 ms is shown as 1m 05s in the summary, next to shown count of total.
        state = state.copy(filter = CallsFilter(kind = CallKind.OUTGOING), shownCount = 1, shownDurationMs = 65_000)
        compose.onNodeWithText("1 of 2 calls · 1m 05s").assertExists()
        // The Type pill now shows the chosen value.
        compose.onNodeWithText("Outgoing").assertExists()
        compose.onNodeWithText("Clear").performClick()
        assertEquals(1, cleared)
    }

    @Test fun selectionBarKeepsProtectedAndWarnsAboutUnbackedBeforeDeleting() {
        var deleted = 0
        // Row 1 is protected and pending, row 2 is uploaded, and row 3 is pending.
        val rows = listOf(row(1, protected = true), row(2, backup = BackupState.UPLOADED), row(3))
        compose.setContent {
            CallVaultTheme {
                CallsScreen(
                    state = CallsState(sections = listOf(CallSection("Acme", false, rows)), loaded = true, totalCount = 3),
                    banner = BannerState.Armed, onBannerClick = {}, onStopRecording = {}, onSettings = {},
                    onOpenRecording = {}, onOpenBatch = {},
                    selection = setOf(1, 2, 3), selecting = true, onDeleteSelected = { deleted++ },
                )
            }
        }
        compose.onNodeWithText("3 selected").assertExists()
        compose.onNodeWithText("1 protected · will be kept").assertExists()
        // Three are selected but the protected one is kept, so two are deleted.
        compose.onNodeWithText("Delete 2").performClick()
        compose.onNodeWithText("Delete 2 recordings from this phone?").assertExists()
        // Of the two being deleted, only row 3 lacks an uploaded backup. Row 1 is pending too but
        // is excluded as protected.
        compose.onNodeWithText("1 not backed up and will be gone for good. Drive copies of the rest stay.").assertExists()
        compose.onNodeWithText("Delete").performClick()
        // The confirmation calls onDeleteSelected exactly once, with no ids passed.
        assertEquals(1, deleted)
    }
}
