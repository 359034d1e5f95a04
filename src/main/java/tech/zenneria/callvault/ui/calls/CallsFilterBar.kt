/*
 * Renders the calls screen's filter controls from a CallsState and reports every change through
 * callbacks instead of changing the filter itself. CallsFilterBar keeps only which dimension is
 * open, draws one FilterPill per FilterDimension and, below them, an OptionRow for the open
 * dimension. Picking an option hands a copied CallsFilter to onChange and closes the row. The
 * summary row with its Clear pill appears only while filter.isActive is true.
 */
package tech.zenneria.callvault.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.CvFormat
import tech.zenneria.callvault.ui.components.CvPill
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth
import tech.zenneria.callvault.ui.theme.minTouchTarget

/**
 * The calls filter bar: a horizontally scrolling row of dimension pills. Tapping a pill opens
 * that dimension's option row beneath it; picking a value applies it and closes the row. Once
 * any filter is active, a summary row (`X of Y calls · duration`) with a `Clear` pill appears.
 */
@Composable
fun CallsFilterBar(
    state: CallsState,
    onChange: (CallsFilter) -> Unit,
    onClear: () -> Unit,
) {
    // Null means no option row is shown; rememberSaveable keeps the open dimension across
    // recreation of the screen.
    var open by rememberSaveable { mutableStateOf<FilterDimension?>(null) }
    val filter = state.filter
    val options = state.filterOptions

    // Every option row shares these two steps: emit the transformed filter, then close the row.
    // The All pill passes null, so transform receives null and clears just that dimension, for
    // example filter.copy(kind = null).
    fun <T> pick(transform: (T?) -> CallsFilter): (T?) -> Unit = { value ->
        onChange(transform(value))
        open = null
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // value is the text of the current selection for this dimension, or null when nothing
            // is selected. It decides the pill's label, its active look and its mono style.
            FilterDimension.entries.forEach { dimension ->
                val value =
                    when (dimension) {
                        FilterDimension.MONTH -> filter.month?.let(CvFormat::month)
                        FilterDimension.KIND -> filter.kind?.label
                        // The selected organisation shows the label of its matching option, if any.
                        FilterDimension.ORGANISATION ->
                            filter.organisation?.let { selected ->
                                options.organisations
                                    .firstOrNull { it.value == selected }
                                    ?.label
                            }
                        FilterDimension.TRANSCRIPT -> filter.transcript?.label
                        FilterDimension.BACKUP -> filter.backup?.label
                    }
                // The organisation pill is hidden when nothing is selected and no concrete
                // organisation is on offer.
                if (dimension == FilterDimension.ORGANISATION &&
                    value == null &&
                    options.organisations.none { it.value is OrganisationFilter.Is }
                ) {
                    // This skips only the organisation pill; the pills after it still render. A
                    // selected organisation with no matching option also yields a null value, so
                    // it is treated here as unselected.
                    return@forEach
                }
                // With no selection the pill shows dimension.title and reads inactive. Tapping the
                // open pill again closes its row, and tapping another pill switches to that one,
                // so at most one row is open.
                FilterPill(
                    label = value ?: dimension.title,
                    mono = dimension == FilterDimension.MONTH && value != null,
                    active = value != null,
                    open = open == dimension,
                    onClick = { open = if (open == dimension) null else dimension },
                )
            }
        }
        // Each branch passes the current selection so the matching option pill is highlighted.
        // Picking through pick replaces only the field of the open dimension and keeps the others.
        when (open) {
            FilterDimension.MONTH ->
                OptionRow(options.months, filter.month, mono = true, onPick = pick { filter.copy(month = it) })
            FilterDimension.KIND ->
                OptionRow(options.kinds, filter.kind, mono = false, onPick = pick { filter.copy(kind = it) })
            FilterDimension.ORGANISATION ->
                OptionRow(
                    options.organisations,
                    filter.organisation,
                    mono = false,
                    onPick = pick { filter.copy(organisation = it) },
                )
            FilterDimension.TRANSCRIPT ->
                OptionRow(options.transcripts, filter.transcript, mono = false, onPick = pick { filter.copy(transcript = it) })
            FilterDimension.BACKUP ->
                OptionRow(options.backups, filter.backup, mono = false, onPick = pick { filter.copy(backup = it) })
            // No dimension is open, so no option row is drawn.
            null -> Unit
        }
        // The summary and Clear pill appear only while some filter is set.
        if (filter.isActive) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The plural form follows totalCount, not shownCount. For example, shownCount 0
                // and totalCount 1 give "0 of 1 call", and 2 of 5 give "2 of 5 calls". The
                // duration is that of the shown calls only.
                Text(
                    text =
                        "${state.shownCount} of ${state.totalCount} ${if (state.totalCount == 1) "call" else "calls"} · " +
                            CvFormat.duration(state.shownDurationMs),
                    modifier = Modifier.weight(1f),
                    color = Cv.colors.textMuted,
                    maxLines = 1,
                    style = Cv.type.rowMetadata,
                )
                // Clear closes any open row before clearing, so no option row stays open after the
                // reset.
                CvPill(
                    label = "Clear",
                    onClick = {
                        open = null
                        onClear()
                    },
                )
            }
        }
    }
}

/** The option row of the open dimension: an `All` pill that clears the selection, then each
 * value with its count. */
@Composable
private fun <T> OptionRow(
    options: List<FilterOption<T>>,
    selected: T?,
    mono: Boolean,
    onPick: (T?) -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The All pill is active exactly when nothing is selected and carries no count.
        FilterPill(label = "All", mono = false, active = selected == null, open = false, onClick = { onPick(null) })
        // An option is active when its value equals the selection, so matching depends on the
        // equals of T.
        options.forEach { option ->
            FilterPill(
                label = option.label,
                mono = mono,
                active = option.value == selected,
                open = false,
                count = option.count,
                onClick = { onPick(option.value) },
            )
        }
    }
}

/**
 * One filter pill: a label, plus a muted `count` when present. An active pill reads
 * channel-blue text on a channel-blue border; an inactive pill with a zero count reads muted,
 * otherwise primary. An open pill gets a raised background.
 */
@Composable
private fun FilterPill(
    label: String,
    mono: Boolean,
    active: Boolean,
    open: Boolean,
    onClick: () -> Unit,
    count: Int? = null,
) {
    // Only an explicit zero mutes the pill. A null count, as on dimension pills and All, never
    // does.
    val emptyMuted = count == 0 // a zero-count value reads muted
    // The outer Box is clickable and at least minTouchTarget tall, while the drawn pill is fixed
    // at 36.dp. The tap area can therefore be taller than the visible pill.
    Box(
        modifier = Modifier.defaultMinSize(minHeight = minTouchTarget).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier =
                Modifier
                    .height(36.dp)
                    .clip(RoundedCornerShape(CvRadius.pill))
                    .background(if (open) Cv.colors.surfaceHigh else Color.Transparent)
                    .border(
                        hairlineWidth,
                        if (active) Cv.colors.channelBlue else Cv.colors.border,
                        RoundedCornerShape(CvRadius.pill),
                    ).padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Colour precedence is active, then zero count, then primary. An active option with
            // count 0 still reads channel-blue.
            Text(
                text = label,
                color = if (active) Cv.colors.channelBlue else if (emptyMuted) Cv.colors.textMuted else Cv.colors.textPrimary,
                maxLines = 1,
                style = if (mono) Cv.type.rowMetadata else Cv.type.pillAction,
            )
            // The count text is drawn whenever a count is given, so a count of 0 still shows "0".
            count?.let { Text(text = it.toString(), color = Cv.colors.textMuted, style = Cv.type.rowMetadata) }
        }
    }
}
