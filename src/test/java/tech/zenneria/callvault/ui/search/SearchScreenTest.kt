/*
 * Renders SearchScreen from a hand-built SearchState, with no controller or database behind it.
 * The first test checks that headers appear per group, that hits without a recording are not
 * clickable, what onOpen receives, and what onQueryChange receives. The second test checks the
 * message shown when a search finds nothing.
 */
package tech.zenneria.callvault.ui.search

import android.app.Application
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.zenneria.callvault.ui.theme.CallVaultTheme

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1200dp")
class SearchScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test fun groupsShowUnderTheirHeadersAndHitsOpenAtTheirPosition() {
        // Records each onOpen call as a pair of recording id and seek position.
        val opened = mutableListOf<Pair<Long, Long?>>()
        val typed = mutableListOf<String>()
        val state = SearchState(
            query = "acme",
            searched = true,
            groups = listOf(
                SearchGroup(MatchType.ORGANISATIONS, listOf(SearchResult(null, "Acme Bank", false, "organisation", false))),
                SearchGroup(MatchType.NOTES, listOf(SearchResult(7, "Card", false, "…acme…", false))),
                SearchGroup(MatchType.TRANSCRIPTS, listOf(SearchResult(9, "welcome to acme", false, "Loan · 01:05", true, 65_000))),
            ),
        )
        compose.setContent {
            CallVaultTheme { SearchScreen(state, onQueryChange = { typed += it }, onClear = {}, onOpen = { id, at -> opened += id to at }) }
        }
        // The headers for ORGANISATIONS, NOTES and TRANSCRIPTS read "Organisations", "Notes" and
        // "What was said".
        listOf("Organisations", "Notes", "What was said").forEach { compose.onNodeWithText(it).assertExists() }
        // The organisation result has a null recordingId and gets no click action.
        compose.onNodeWithText("Acme Bank").assertHasNoClickAction()
        compose.onNodeWithText("Card").performClick()
        compose.onNodeWithText("welcome to acme").performClick()
        // The notes hit opens with no position; the transcript hit opens at its seekToMs of
        // 65,000.
        assertEquals(listOf(7L to null, 9L to 65_000L), opened)
        compose.onNode(hasSetTextAction()).performTextInput("x")
        // The callback receives the field's whole new text, not just the typed key: "x" inserted
        // before "acme" gives "xacme". The state is fixed, so the callback fires exactly once.
        assertEquals("xacme", typed.single())
    }

    @Test fun searchedWithNoGroupsSaysNothingFound() {
        compose.setContent {
            // The arguments are positional: query "zz ", no groups, searched true.
            CallVaultTheme { SearchScreen(SearchState("zz ", emptyList(), true), {}, {}, { _, _ -> }) }
        }
        // The message drops the trailing space of the query and wraps it in curly quotes.
        compose.onNodeWithText("Nothing found for \u201czz\u201d").assertExists()
    }
}
