package tech.zenneria.callvault.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.components.CvDivider
import tech.zenneria.callvault.ui.icons.ChevronRight
import tech.zenneria.callvault.ui.theme.Cv

/**
 * Picks the playback channel mode; when enabled is false the control is still shown, with a note
 * on why it cannot be used.
 */
@Composable
private fun ChannelControl(selected: ChannelMode, enabled: Boolean, onSelect: (ChannelMode) -> Unit) {
    Column(
        modifier = Modifier.padding(start = 20.dp, top = 32.dp, end = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Channel",
            style = Cv.type.secondary,
            color = Cv.colors.textMuted,
        )
        Spacer(Modifier.height(8.dp))

        // The index passed in and the index handed back both refer to ChannelMode.entries, the
        // same list the labels come from, so labels, selection and callback stay in one order.
        SegmentedControl(
            ChannelMode.entries.map { it.label },
            ChannelMode.entries.indexOf(selected),
            { onSelect(ChannelMode.entries[it]) },
            enabled,
        )

        // Disabled means the call was recorded mixed, so the reason is shown only in that case.
        if (!enabled) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "This call was captured mixed — the two directions cannot be separated",
                style = Cv.type.caption,
                color = Cv.colors.textMuted,
            )
        }
    }
}

/**
 * Audio toggles (boost, even-out), collapsed by default behind an "Audio" row.
 * The row stays visible either way, and shows a summary so it is self-evident
 * when any enhancement is active even while collapsed.
 */
@Composable
private fun AudioSection(
    boostDb: Int,
    evenOut: Boolean,
    onBoost: (Int) -> Unit,
    onEvenOut: (Boolean) -> Unit,
) {
    // Plain remember, so the section starts collapsed and collapses again after the state is
    // recreated.
    var expanded by remember { mutableStateOf(false) }
    val anyActive = boostDb != 0 || evenOut
    // For example, boostDb 6 with evenOut on reads "+6 · On"; a boostDb of 0 counts as no boost.
    val summary = when {
        boostDb != 0 && evenOut -> "+$boostDb · On"
        boostDb != 0 -> "+$boostDb"
        evenOut -> "On"
        else -> "Off"
    }

    Column(
        modifier = Modifier.padding(start = 20.dp, top = 32.dp, end = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Audio", style = Cv.type.secondary, color = Cv.colors.textMuted)
            // Pushes the summary and chevron to the far end of the row.
            Spacer(Modifier.weight(1f))
            Text(
                text = summary,
                style = Cv.type.metadata,
                color = if (anyActive) Cv.colors.channelBlue else Cv.colors.textMuted,
            )
            Spacer(Modifier.width(8.dp))
            ChevronRight(
                size = 16.dp,
                tint = Cv.colors.textMuted,
                modifier = Modifier.rotate(if (expanded) 90f else 0f),
            )
        }
        CvDivider(0.dp)

        if (expanded) {
            BoostControl(boostDb, onBoost)
            EvenOutControl(evenOut, onEvenOut)

            Spacer(Modifier.height(4.dp))
        }
    }
}
