/*
 * Renders the Calls tab from a CallsState and a BannerState and sends every user action back
 * through callbacks. It keeps only the scroll position and the delete-confirmation flag as its own
 * state. The shown sections are flattened to count the selected rows, then each section is emitted
 * as two list items, a header and a card. The caller's `selecting` flag and `selection` set drive
 * bulk mode. Bulk mode swaps the banner for SelectionBar, hides the filter bar, the failed-backup
 * strips and the trailing status icons, and turns taps into toggles. onDeleteSelected is reached
 * only through DeleteConfirmation, which SelectionBar shows in place of itself after delete is
 * tapped.
 */
package tech.zenneria.callvault.ui.calls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.data.model.BackupFailureCode
import tech.zenneria.callvault.data.model.BackupState
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.data.model.TranscriptState
import tech.zenneria.callvault.ui.CvFormat
import tech.zenneria.callvault.ui.components.BannerState
import tech.zenneria.callvault.ui.components.CvCard
import tech.zenneria.callvault.ui.components.CvDivider
import tech.zenneria.callvault.ui.components.CvPill
import tech.zenneria.callvault.ui.components.StatusBanner
import tech.zenneria.callvault.ui.components.WordmarkHeader
import tech.zenneria.callvault.ui.icons.AppCallGlyph
import tech.zenneria.callvault.ui.icons.ChevronRight
import tech.zenneria.callvault.ui.icons.CircleTick
import tech.zenneria.callvault.ui.icons.CloudMark
import tech.zenneria.callvault.ui.icons.CloudStatus
import tech.zenneria.callvault.ui.icons.DirectionArrow
import tech.zenneria.callvault.ui.icons.ShieldCheck
import tech.zenneria.callvault.ui.icons.TranscriptLines
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.minTouchTarget

// The Calls tab: wordmark header, the status banner or the selection bar,
// the filter bar and the recordings list, one card per section.
@Composable
fun CallsScreen(
    state: CallsState,
    banner: BannerState,
    onBannerClick: () -> Unit,
    onStopRecording: () -> Unit,
    onSettings: () -> Unit,
    onOpenRecording: (Long) -> Unit,
    onOpenBatch: () -> Unit,
    selection: Set<Long> = emptySet(),
    selecting: Boolean = false,
    onToggleSelect: (Long) -> Unit = {},
    onStartSelecting: (Long) -> Unit = {},
    onCancelSelecting: () -> Unit = {},
    onDeleteSelected: () -> Unit = {},
    onRetryBackup: (Long) -> Unit = {},
    onFilterChange: (CallsFilter) -> Unit = {},
    onClearFilter: () -> Unit = {},
) {
    // Flattening drops the section grouping; these rows are used only to look up selected ids, not
    // for drawing.
    val rows = state.sections.flatMap { it.rows }
    // While selecting, the banner gives way to the bulk-delete bar; the
    // protected and unbacked counts are computed here for its confirmation.
    Column(modifier = Modifier.fillMaxSize()) {
        // The header stays in place in every state below, including empty and no-match.
        WordmarkHeader(onSettings = onSettings)
        // Only selected ids that appear in the current sections are found here, while the bar's
        // headline count uses selection.size directly.
        val selectedRows = rows.filter { it.id in selection }
        val protectedCount = selectedRows.count { it.isProtected }
        // Protected rows are excluded because they are kept. For example, selecting one protected
        // row, one uploaded row and one pending row gives protectedCount 1 and unbackedCount 1.
        val unbackedCount = selectedRows.count {
            !it.isProtected && it.backupState != BackupState.UPLOADED
        }
        if (selecting) {
            SelectionBar(
                selected = selection.size,
                protectedCount = protectedCount,
                unbackedCount = unbackedCount,
                onCancel = onCancelSelecting,
                onDelete = onDeleteSelected,
            )
        } else {
            // Stop is only offered while a recording is running.
            StatusBanner(
                state = banner,
                onClick = onBannerClick,
                onStop = if (banner is BannerState.Recording) onStopRecording else null,
            )
        }
        // This is called on every composition, whichever branch follows, so the scroll position is
        // kept while the screen moves between empty, no-match and list.
        val listState = rememberLazyListState()
        // A filter change scrolls the list back to the top.
        LaunchedEffect(state.filter) { listState.scrollToItem(0) }
        when {
            // isEmpty is tested before sections. With no calls at all, the empty state shows
            // without the filter bar, so filters are only offered when there is something to
            // filter.
            state.isEmpty -> EmptyState(loaded = state.loaded)
            else -> {
                // The filter bar is hidden while selecting.
                if (!selecting) {
                    CallsFilterBar(
                        state = state,
                        onChange = onFilterChange,
                        onClear = onClearFilter,
                    )
                }
                // Reached only when calls exist, so an empty section list here means the filters
                // removed everything.
                if (state.sections.isEmpty()) {
                    // Calls exist but these filters hide them all — say so, and
                    // offer the way to see them again.
                    NoMatches(onClear = onClearFilter)
                } else {
                    // The horizontal padding sits inside the scrolling area, so cards keep their
                    // inset while scrolling.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
                    ) {
                        // Each section adds two items. Their keys come from the unlabelled flag or
                        // the first row's organisation id, so a labelled section needs at least
                        // one row, because first() throws on an empty list. Two sections with the
                        // same organisation id would also produce duplicate keys, which LazyColumn
                        // rejects.
                        state.sections.forEach { section ->
                            val key = if (section.isUnlabelled) "unlabelled"
                                else "org-${section.rows.first().organisationId}"
                            item(key = "header-$key") {
                                if (section.isUnlabelled) {
                                // The unlabelled header opens the batch screen; it counts
                                // the rows shown against the unlabelled total.
                                val shown = section.rows.size
                                // The total comes from the state rather than the section, because
                                // the section holds only the unlabelled rows that survive the
                                // filters.
                                val total = state.unlabelledTotal
                                UnlabelledHeader(
                                    count = shown,
                                    total = total,
                                    onClick = onOpenBatch,
                                )
                                } else {
                                    // Labelled sections get a plain header; a section
                                    // without one gets a gap instead.
                                    section.header?.let { SectionHeader(it) }
                                        ?: Spacer(Modifier.height(12.dp))
                                }
                            }
                            // Each section's rows share one card, separated by dividers.
                            item(key = "card-$key") {
                                // A single card wraps all rows of the section, so the whole group
                                // is one lazy item and is composed as a unit.
                                CvCard(modifier = Modifier.fillMaxWidth()) {
                                    Column {
                                        // The index is kept only to decide whether a divider
                                        // follows.
                                        section.rows.forEachIndexed { i, row ->
                                            CallRow(
                                                state = row,
                                                selecting = selecting,
                                                selected = row.id in selection,
                                                onClick = {
                                                    if (selecting) onToggleSelect(row.id)
                                                    else onOpenRecording(row.id)
                                                },
                                                onLongClick = { onStartSelecting(row.id) },
                                            )
                                            // The strip sits between its row and the divider, so
                                            // it reads as part of that row. It is left out in bulk
                                            // mode so retry cannot be tapped while choosing rows.
                                            if (row.backupState == BackupState.FAILED && !selecting) {
                                                BackupFailedStrip(
                                                    code = row.backupFailureCode,
                                                    onRetry = { onRetryBackup(row.id) },
                                                )
                                            }
                                            // Dividers go between rows only; the last row closes
                                            // the card without one.
                                            if (i != section.rows.lastIndex) CvDivider()
                                        }
                                    }
                                }
                                // The gap is inside the card item, so it scrolls with the card and
                                // adds to the next header's top padding.
                                Spacer(Modifier.height(4.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

// Section header for an organisation group, in muted text.
@Composable
private fun SectionHeader(title: String) {
    // The 20dp top and 8dp bottom padding match UnlabelledHeader, so both kinds of header line up
    // in the list.
    Text(
        text = title,
        style = Cv.type.sectionHeader,
        color = Cv.colors.textMuted,
        modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 20.dp, bottom = 8.dp),
    )
}

// "Unlabelled" and its count wear the attention colour. The count reads
// "12 of 31" while the filters hide some of the unlabelled rows.
@Composable
private fun UnlabelledHeader(count: Int, total: Int, onClick: () -> Unit) {
    // The colour is read once and shared by the label, the count and the chevron.
    val attention = Cv.colors.attention
    // clickable comes before padding, so the padded area is part of the tap target, and the
    // minimum height keeps the header tappable at touch-target size.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = minTouchTarget)
            .clickable(onClick = onClick)
            .padding(start = 4.dp, end = 4.dp, top = 20.dp, bottom = 8.dp),
    ) {
        // The weight pushes the count and the chevron to the trailing edge.
        Text(
            text = "Unlabelled",
            style = Cv.type.sectionHeader,
            color = attention,
            modifier = Modifier.weight(1f),
        )
        // With count 12 and total 31 this reads "12 of 31". When no unlabelled row is hidden both
        // are equal, for example 31 and 31, and only "31" is shown.
        Text(
            text = if (count == total) "$count" else "$count of $total",
            style = Cv.type.rowMetadata,
            color = attention,
        )
        ChevronRight(14.dp, attention, 2f)
    }
}

/**
 * Draws one recording row: a leading mark, a title with a metadata line, and trailing protection,
 * transcript and backup icons. The row itself holds no state and sends tap and long-press to the
 * caller, which decides between opening, toggling or starting selection.
 */
@Composable
private fun CallRow(
    state: CallRowState,
    selecting: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The background is applied before combinedClickable and padding, so the tint and the tap area
    // both cover the full padded row. A long press always calls onLongClick, even while selecting.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = minTouchTarget)
            // Selection tints the whole row rather than only the control.
            .background(if (selected) Cv.colors.surfaceHigh else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // The leading slot has a fixed order: the selection mark wins over the app-call glyph,
        // which wins over the direction arrow.
        if (selecting) {
            SelectionMark(selected = selected)
        } else if (state.isAppCall) {
            // An app call shows its own glyph instead of the direction arrow.
            AppCallGlyph(size = 18.dp, color = Cv.colors.channelBlue)
        } else {
            // Any direction other than INCOMING is drawn as an outgoing arrow.
            DirectionArrow(
                size = 18.dp,
                color = Cv.colors.textMuted,
                incoming = state.direction == Direction.INCOMING,
            )
        }
        // The weighted column takes the leftover width, so the trailing icons keep their size and
        // the long text is the part that gets cut.
        Column(Modifier.weight(1f)) {
            // A title that is only a bare number wears the attention colour.
            Text(
                text = state.title,
                style = if (state.titleIsBareNumber) Cv.type.rowTitleUnlabelled else Cv.type.rowTitle,
                color = if (state.titleIsBareNumber) Cv.colors.attention else Cv.colors.textPrimary,
                maxLines = 1,
            )
            // Any part that comes back null is dropped before joining, so two present parts give
            // "A · B" with no stray separator.
            Spacer(Modifier.height(2.dp))
            // Stamp, length and number on one metadata line; missing parts are
            // left out and the line is ellipsized when too long.
            Text(
                text = listOfNotNull(
                    CvFormat.stamp(state.startedAt),
                    CvFormat.duration(state.durationMs),
                    state.number,
                ).joinToString(" \u00b7 "),
                style = Cv.type.rowMetadata,
                color = Cv.colors.textMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The shield stays visible in bulk mode, since protection decides whether a selected row
        // will actually be deleted.
        if (state.isProtected) {
            ShieldCheck(size = 18.dp, color = Cv.colors.signalGreen)
        }
        // The status icons are hidden while selecting, which leaves room for the tinted row and
        // the selection mark.
        if (!selecting) {
            // Transcript state, coloured by how far transcription got.
            when (state.transcriptState) {
                // RUNNING and PENDING share the muted colour, so the icon does not tell them
                // apart.
                TranscriptState.DONE ->
                    TranscriptLines(size = 18.dp, color = Cv.colors.signalGreen)
                TranscriptState.RUNNING, TranscriptState.PENDING ->
                    TranscriptLines(size = 18.dp, color = Cv.colors.textMuted)
                TranscriptState.INTERRUPTED ->
                    TranscriptLines(size = 18.dp, color = Cv.colors.attention)
                TranscriptState.FAILED ->
                    TranscriptLines(size = 18.dp, color = Cv.colors.liveRed)
                // With no transcript state nothing is drawn and no space is reserved, so the cloud
                // icon moves left.
                null -> {}
            }
            // Backup state as a cloud mark.
            CloudStatus(
                size = 20.dp,
                mark = when (state.backupState) {
                    // Both whens are exhaustive expressions over BackupState and must stay in
                    // step: a new state needs both a mark and a colour.
                    BackupState.UPLOADED -> CloudMark.TICK
                    BackupState.PENDING -> CloudMark.UP_ARROW
                    BackupState.FAILED -> CloudMark.SLASH
                },
                color = when (state.backupState) {
                    BackupState.UPLOADED -> Cv.colors.signalGreen
                    BackupState.PENDING -> Cv.colors.textMuted
                    BackupState.FAILED -> Cv.colors.liveRed
                },
            )
        }
    }
}

// Selection control for bulk mode: an empty ring, or a tick when chosen.
// The row tints too, so the mark is a confirmation, never the only cue.
@Composable
private fun SelectionMark(selected: Boolean) {
    // Both values are resolved during composition, because LocalDensity cannot be read inside the
    // non-composable draw block.
    val ringColor = Cv.colors.border
    val strokePx = with(LocalDensity.current) { 1.8.dp.toPx() }
    if (selected) {
        CircleTick(size = 18.dp, color = Cv.colors.channelBlue)
    } else {
        Box(
            modifier = Modifier
                .size(18.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A stroke is centred on its circle, so half the stroke width is taken off the radius
            // to keep the ring inside the box. At density 2, the box is 36px and the stroke 3.6px,
            // giving a radius of 16.2px and an outer edge at 18px.
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawCircle(
                    color = ringColor,
                    radius = size.minDimension / 2f - strokePx / 2f,
                    style = Stroke(strokePx),
                )
            }
        }
    }
}

// The bulk-delete action bar. Protected rows are kept and not counted as
// deletable; tapping delete asks for confirmation first.
@Composable
private fun SelectionBar(
    selected: Int,
    protectedCount: Int,
    unbackedCount: Int,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
) {
    // For example, with 5 selected of which 2 are protected, the pill reads "Delete 3".
    val deletable = selected - protectedCount
    // The flag is keyed on both counts, so any change in the selection drops back from the
    // confirmation to the bar.
    var confirming by remember(selected, protectedCount) { mutableStateOf(false) }
    // The deletable check means a selection made only of protected rows never shows a
    // confirmation, even if the flag is set. The early return draws the confirmation in place of
    // the bar, not beside it.
    if (confirming && deletable > 0) {
        DeleteConfirmation(
            deletable = deletable,
            unbackedCount = unbackedCount,
            onKeep = { confirming = false },
            onDelete = onDelete,
        )
        return
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .background(Cv.colors.surfaceHigh)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The weighted column pushes the pills to the end of the bar.
        Column(Modifier.weight(1f).padding(start = 4.dp)) {
            Text(
                text = if (selected == 0) "Select recordings" else "$selected selected",
                style = Cv.type.rowTitle,
                color = Cv.colors.textPrimary,
                maxLines = 1,
            )
            // The protected line only appears when at least one selected row is protected.
            if (protectedCount > 0) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "$protectedCount protected · will be kept",
                    style = Cv.type.rowMetadata,
                    color = Cv.colors.signalGreen,
                    maxLines = 1,
                )
            }
        }
        CvPill(label = "Cancel", onClick = onCancel)
        // With nothing deletable, only Cancel is offered.
        if (deletable > 0) {
            CvPill(
                label = "Delete $deletable",
                onClick = { confirming = true },
                contentColor = Cv.colors.liveRed,
            )
        }
    }
}

// The confirmation says how many of the recordings being deleted are not
// backed up and so cannot be recovered.
@Composable
private fun DeleteConfirmation(
    deletable: Int,
    unbackedCount: Int,
    onKeep: () -> Unit,
    onDelete: () -> Unit,
) {
    // This uses the same surface colour as SelectionBar, so the swap happens in place without a
    // colour jump.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Cv.colors.surfaceHigh)
            .padding(start = 16.dp, end = 12.dp, top = 10.dp, bottom = 6.dp),
    ) {
        // Exactly one recording uses the singular; any other count uses the plural form.
        Text(
            text = "Delete ${if (deletable == 1) "1 recording" else "$deletable recordings"} from this phone?",
            style = Cv.type.rowTitle,
            color = Cv.colors.textPrimary,
        )
        Spacer(Modifier.height(2.dp))
        // The branches are checked in order. For example, deletable 3 with unbacked 1 falls
        // through to the last branch, deletable 1 with unbacked 1 gives the single-recording line,
        // and unbacked 0 always gives the Drive line.
        Text(
            text = when {
                unbackedCount == 0 -> "Copies already on Google Drive are not deleted."
                unbackedCount == deletable && deletable == 1 ->
                    "It is not backed up. This cannot be undone."
                unbackedCount == deletable -> "None of them is backed up. This cannot be undone."
                else ->
                    "$unbackedCount not backed up and will be gone for good. Drive copies of the rest stay."
            },
            style = Cv.type.caption,
            color = if (unbackedCount > 0) Cv.colors.attention else Cv.colors.textMuted,
        )
        // The pills are aligned to the trailing edge.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Keep only clears the parent's flag. Delete calls onDelete directly and leaves the
            // flag set until the selection changes and resets it.
            CvPill(label = "Keep", onClick = onKeep)
            CvPill(label = "Delete", onClick = onDelete, contentColor = Cv.colors.liveRed)
        }
    }
}

// Shown under a row whose backup failed: names the reason and offers a retry.
// A failure without a reason only says "not backed up".
@Composable
private fun BackupFailedStrip(code: BackupFailureCode?, onRetry: () -> Unit) {
    // Only an expired sign-in changes the action label.
    val needsSignIn = code == BackupFailureCode.AUTH_EXPIRED
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier =
            Modifier
                .fillMaxWidth()
                // Indented past the row's leading icon.
                .padding(start = 44.dp, end = 8.dp, bottom = 10.dp),
    ) {
        // The branches cover every failure code plus null, so a new code needs its own message
        // here.
        val reason = when (code) {
            BackupFailureCode.AUTH_EXPIRED -> "Google sign-in needs renewing"
            BackupFailureCode.QUOTA_EXCEEDED -> "Drive storage is full"
            BackupFailureCode.NO_NETWORK -> "No connection when this was tried"
            BackupFailureCode.SERVER_ERROR -> "Drive returned an error"
            null -> "Not backed up"
        }
        Text(
            text = reason,
            style = Cv.type.rowMetadata,
            color = Cv.colors.liveRed,
            modifier = Modifier.weight(1f),
        )
        // The label changes, but both labels call the same onRetry callback.
        val action = if (needsSignIn) "Sign in and retry" else "Retry"
        CvPill(label = action, contentColor = Cv.colors.textPrimary, onClick = onRetry)
    }
}

// Calls exist but the chosen filters hide them all.
@Composable
private fun NoMatches(onClear: () -> Unit) {
    // Fills the space below the filter bar, so the message centres in what remains of the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Cv.colors.canvas)
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "No calls match these filters",
                style = Cv.type.rowTitle,
                color = Cv.colors.textMuted,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            CvPill(label = "Clear filters", onClick = onClear)
        }
    }
}

// Before anything has been recorded; stays blank until the list has loaded.
@Composable
private fun EmptyState(loaded: Boolean) {
    // Uses the same layout as NoMatches, so the two centred messages sit in the same place.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Cv.colors.canvas)
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Before loading, an empty string is drawn rather than nothing, so no text flashes
            // before the data arrives.
            Text(
                text = if (loaded) "No recordings yet" else "",
                style = Cv.type.rowTitle,
                color = Cv.colors.textMuted,
                textAlign = TextAlign.Center,
            )
            // The hint is shown only after loading, together with the title.
            if (loaded) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Calls are recorded automatically while the app is armed",
                    style = Cv.type.caption,
                    color = Cv.colors.textMuted,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
