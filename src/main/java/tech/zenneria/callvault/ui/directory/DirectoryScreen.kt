/*
 * Draws the directory tab from a DirectoryState: a header row with an add button, then either an
 * empty prompt or a lazy list in which each group contributes one header item and one card item.
 * The screen keeps no state of its own. Every tap leaves through a callback: onAdd for the header
 * plus and the empty prompt, onAddToOrganisation with the group's organisation id (null for the
 * group without one), and onEdit with the tapped row's id. recordRuleLabel supplies the words for
 * the rule tag drawn in each row.
 */
package tech.zenneria.callvault.ui.directory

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.data.model.RecordRule
import tech.zenneria.callvault.ui.components.CvCard
import tech.zenneria.callvault.ui.components.CvDivider
import tech.zenneria.callvault.ui.components.TitleHeader
import tech.zenneria.callvault.ui.icons.ChevronRight
import tech.zenneria.callvault.ui.icons.Plus
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth
import tech.zenneria.callvault.ui.theme.minTouchTarget

/**
 * The Directory tab: one block per organisation (by name), then the numbers with no organisation.
 * The filled plus in the header adds a number; each block's Add pill adds one to that
 * organisation; tapping a row edits it.
 */
@Composable
fun DirectoryScreen(
    state: DirectoryState,
    onAddToOrganisation: (Long?) -> Unit,
    onEdit: (Long) -> Unit,
    onAdd: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TitleHeader("Directory", Modifier.weight(1f))
            // The outer Box is the tap target. Because padding comes before size and clickable,
            // the 8dp sits outside the target, leaving a full 48dp clickable square around the
            // 34dp disc.
            Box(
                Modifier.padding(end = 8.dp).size(minTouchTarget).clickable(onClick = onAdd),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier.size(34.dp).clip(CircleShape).background(Cv.colors.textPrimary),
                    contentAlignment = Alignment.Center,
                ) {
                    // The plus is drawn in the canvas colour on a textPrimary disc, so the usual
                    // colours are reversed and the button reads as filled.
                    Plus(size = 22.dp, color = Cv.colors.canvas)
                }
            }
        }
        // The empty prompt shows only when there are no groups at all; a group whose entries are
        // empty is handled inside its card item below.
        if (state.groups.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "No numbers yet",
                    style = Cv.type.rowTitle,
                    color = Cv.colors.textMuted,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Name the numbers that call you, group them by organisation and choose which to record",
                    style = Cv.type.caption,
                    color = Cv.colors.textMuted,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                // Same action as the header plus: onAdd, with no organisation attached.
                PlusPill("Add a number", onAdd)
            }
        } else LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
        ) {
            // Each group yields two lazy items, a header and a card, so the list scrolls and
            // recomposes them separately.
            state.groups.forEach { group ->
                val key = group.organisationId ?: "none"
                // The key is the organisation id, or the string "none" for the unassigned group,
                // so id 5 gives "header-5" and "card-5", and no organisation gives "header-none".
                // LazyColumn needs keys to be unique, so each id, and the null case, may appear in
                // only one group.
                item(key = "header-$key") {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 4.dp, top = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null group name is shown as "No organisation".
                        Text(
                            group.name ?: "No organisation",
                            style = Cv.type.sectionHeader,
                            color = Cv.colors.textMuted,
                            modifier = Modifier.weight(1f),
                        )
                        // Passes the group's own id, null for the unassigned group, so the caller
                        // decides where the new number goes.
                        PlusPill("Add", onClick = { onAddToOrganisation(group.organisationId) })
                    }
                }
                item(key = "card-$key") {
                    // An organisation with no numbers still keeps its header and Add pill, with a
                    // muted line in place of the card.
                    if (group.entries.isEmpty()) {
                        Text(
                            "No numbers yet",
                            style = Cv.type.caption,
                            color = Cv.colors.textMuted,
                            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                        )
                    } else {
                        CvCard(Modifier.fillMaxWidth()) {
                            Column {
                                group.entries.forEachIndexed { i, row ->
                                    EntryRow(row, onClick = { onEdit(row.id) })
                                    // Dividers go only between rows. With three entries, lastIndex
                                    // is 2, so dividers follow rows 0 and 1 but not row 2.
                                    if (i != group.entries.lastIndex) CvDivider(inset = 14.dp)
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
private fun EntryRow(row: DirectoryRowState, onClick: () -> Unit) {
    // clickable and defaultMinSize come before the inner padding, so the whole row, padding
    // included, is tappable and at least 48dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = minTouchTarget)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(row.number, style = Cv.type.referenceValue, color = Cv.colors.textPrimary, maxLines = 1)
            // The label line and its 2dp spacer appear only when a label is set.
            row.label?.let {
                Spacer(Modifier.height(2.dp))
                Text(it, style = Cv.type.secondary, color = Cv.colors.textMuted, maxLines = 1)
            }
        }
        // Only explicit rules get a tag, green for ALLOW and red for BLOCK, using
        // recordRuleLabel's words. A null rule shows nothing here, although recordRuleLabel has
        // "Follow settings" for it.
        when (row.recordRule) {
            RecordRule.ALLOW -> Text(recordRuleLabel(RecordRule.ALLOW), style = Cv.type.caption, color = Cv.colors.signalGreen)
            RecordRule.BLOCK -> Text(recordRuleLabel(RecordRule.BLOCK), style = Cv.type.caption, color = Cv.colors.liveRed)
            null -> Unit
        }
        ChevronRight(18.dp, Cv.colors.textMuted)
    }
}

/** A bordered pill led by a small plus. */
@Composable
private fun PlusPill(label: String, onClick: () -> Unit) {
    // The Box gives the 32dp pill a 48dp minimum tap height and centres the pill inside it; the
    // click covers the whole Box, not only the drawn pill.
    Box(
        Modifier.defaultMinSize(minHeight = minTouchTarget).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Clip and border use the same pill shape, so the hairline follows the rounded edge.
        Row(
            Modifier
                .height(32.dp)
                .clip(RoundedCornerShape(CvRadius.pill))
                .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.pill))
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Plus(size = 14.dp, color = Cv.colors.textPrimary)
            Text(label, style = Cv.type.pillAction, color = Cv.colors.textPrimary)
        }
    }
}

/** The words for a number's record rule; null follows the Record calls setting. */
internal fun recordRuleLabel(rule: RecordRule?): String = when (rule) {
    RecordRule.ALLOW -> "Always record"
    RecordRule.BLOCK -> "Never record"
    null -> "Follow settings"
}
