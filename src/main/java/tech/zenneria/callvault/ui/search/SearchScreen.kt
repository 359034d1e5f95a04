/*
 * Draws the search tab from a SearchState and reports everything through callbacks: typing goes to
 * onQueryChange, the clear control to onClear, and a tap on a hit that has a recording to onOpen
 * with that recording's id and an optional seek position in milliseconds. What shows below the
 * field is chosen by the query, then the searched flag, then whether any groups came back. Results
 * appear only for a non-blank query, with searched true and at least one group. Each group becomes
 * a header item and a card item keyed by its type.
 */
package tech.zenneria.callvault.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.components.CvCard
import tech.zenneria.callvault.ui.components.CvDivider
import tech.zenneria.callvault.ui.components.TitleHeader
import tech.zenneria.callvault.ui.icons.ClearX
import tech.zenneria.callvault.ui.icons.TabSearch
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth
import tech.zenneria.callvault.ui.theme.minTouchTarget

/**
 * The Search tab: the query field, then one card per match type in [MatchType] order. A hit that
 * belongs to a recording opens it, at the matched moment when the hit carries one; directory and
 * organisation hits have no recording and are not tappable.
 */
@Composable
fun SearchScreen(
    state: SearchState,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    onOpen: (Long, Long?) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        TitleHeader("Search")
        SearchField(query = state.query, onQueryChange = onQueryChange, onClear = onClear)
        // Branches are tested in order. A blank query shows the hint even if old groups remain,
        // and a false searched hides both the no-results hint and any groups.
        when {
            // Nothing typed yet (or only spaces): say what can be searched.
            state.query.isBlank() -> Hint("Numbers, organisations, agents, references, notes and what was said")
            // Typed, but the debounced search has not run yet: keep the space quiet.
            !state.searched -> Unit
            // The query is trimmed only for display, so "  acme " appears as “acme” inside the
            // curly quotes.
            state.groups.isEmpty() -> Hint("Nothing found for \u201c${state.query.trim()}\u201d")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
            ) {
                // Keys are built from group.type, so each type may appear in only one group for
                // the LazyColumn keys to stay unique.
                state.groups.forEach { group ->
                    item(key = "header-${group.type}") {
                        Text(
                            text = group.type.header,
                            style = Cv.type.sectionHeader,
                            color = Cv.colors.textMuted,
                            modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 8.dp),
                        )
                    }
                    item(key = "card-${group.type}") {
                        CvCard(Modifier.fillMaxWidth()) {
                            Column {
                                group.results.forEachIndexed { i, result ->
                                    ResultRow(result, onOpen)
                                    // Dividers go only between rows; the last result in a card has
                                    // none below it.
                                    if (i != group.results.lastIndex) CvDivider(inset = 14.dp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit, onClear: () -> Unit) {
    // One shape drives both clip and border, so the surface fill and the hairline share the same
    // rounded corners.
    val shape = RoundedCornerShape(CvRadius.input)
    // Only the start is padded; at the end the 48dp clear box sits flush, or the text field
    // reaches the edge when that box is hidden.
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .height(50.dp)
            .clip(shape)
            .background(Cv.colors.surface)
            .border(hairlineWidth, Cv.colors.border, shape)
            .padding(start = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TabSearch(18.dp, Cv.colors.textMuted)
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // BasicTextField draws no placeholder of its own, so a muted Text sits underneath it
            // in the same Box while the query is empty.
            if (query.isEmpty()) {
                Text("Search", style = Cv.type.rowTitle, color = Cv.colors.textMuted)
            }
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                singleLine = true,
                cursorBrush = SolidColor(Cv.colors.textPrimary),
                textStyle = Cv.type.rowTitle.copy(color = Cv.colors.textPrimary),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The clear control shows only while there is text to clear.
        if (query.isNotEmpty()) {
            // A 48dp tap box around the 17dp icon, so the small cross stays easy to hit.
            Box(
                Modifier.size(minTouchTarget).clickable(onClick = onClear),
                contentAlignment = Alignment.Center,
            ) {
                ClearX(17.dp, Cv.colors.textMuted)
            }
        }
    }
}

@Composable
private fun ResultRow(result: SearchResult, onOpen: (Long, Long?) -> Unit) {
    // Read once into a local, so the null check below and the id passed to onOpen are the same
    // value.
    val id = result.recordingId
    // then adds the click only when the hit has a recording; other hits keep the same height and
    // padding but ignore taps. seekToMs is passed as it is, and null means no position.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = minTouchTarget)
            .then(if (id != null) Modifier.clickable { onOpen(id, result.seekToMs) } else Modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = result.primary,
            style = if (result.primaryIsMono) Cv.type.referenceValue else Cv.type.rowTitle,
            color = Cv.colors.textPrimary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The secondary line and its 2dp spacer appear only when secondary is set, and
        // secondaryIsMono picks between two styles in the same way.
        result.secondary?.let {
            Spacer(Modifier.height(2.dp))
            Text(
                text = it,
                style = if (result.secondaryIsMono) Cv.type.rowMetadata else Cv.type.secondary,
                color = Cv.colors.textMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun Hint(text: String) {
    // Hints are centred with 32dp padding and are shared by the blank-query and no-results
    // branches.
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, style = Cv.type.secondary, color = Cv.colors.textMuted, textAlign = TextAlign.Center)
    }
}
