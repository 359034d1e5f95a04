/*
 * Shows a bottom sheet after a call ends, over a dimmed scrim, with a summary of the recording and
 * fields for agent name and reference. Edits live in local state tied to the recording's id and
 * only leave the sheet through onSave, which receives the typed values and the "always for this
 * number" choice. Tapping the scrim or the skip button calls onSkip, and the edits are not passed
 * on. SummaryCard renders the read-only call details shown above the fields.
 */
package tech.zenneria.callvault.ui.labelling

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.ui.CvFormat
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth

@Composable
fun PostCallSheet(
    recording: RecordingEntity,
    onSave: (agentName: String, reference: String, alwaysForNumber: Boolean) -> Unit,
    onSkip: () -> Unit,
) {
    // Keying remember on recording.id resets the fields whenever a different recording is shown,
    // starting from its stored agent name or empty when it has none. Recomposition for the same id
    // keeps what the user has typed.
    var agent by remember(recording.id) { mutableStateOf(recording.agentName ?: "") }
    var ref by remember(recording.id) { mutableStateOf(recording.reference ?: "") }
    // Always starts unchecked for each recording; it is not read from any stored value.
    var alwaysForNumber by remember(recording.id) { mutableStateOf(false) }

    // Scrim — tapping it skips.
    Box(
        Modifier
            .fillMaxSize()
            .background(Cv.colors.scrim)
            .clickable(onClick = onSkip),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Stop propagation so taps inside the sheet don't hit the scrim.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = CvRadius.sheet, topEnd = CvRadius.sheet))
                .background(Cv.colors.surface)
                .clickable { }
                .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 16.dp),
        ) {
            // Drag handle
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(36.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(CvRadius.progress))
                    .background(Cv.colors.border),
            )
            Spacer(Modifier.height(18.dp))
            Text("Call ended", style = Cv.type.sheetTitle, color = Cv.colors.textPrimary)
            Spacer(Modifier.height(16.dp))

            SummaryCard(recording)

            Spacer(Modifier.height(20.dp))

            LabelFields(
                agentName = agent,
                reference = ref,
                onAgentNameChange = { agent = it },
                onReferenceChange = { ref = it },
                fieldFill = Cv.colors.canvas,
            )

            Spacer(Modifier.height(18.dp))

            // The toggle is disabled when numberE164 is null or blank, for example on a withheld
            // call, so it cannot be switched on there.
            AlwaysLabelRow(
                checked = alwaysForNumber,
                enabled = !recording.numberE164.isNullOrBlank(),
                onChange = { alwaysForNumber = it },
            )

            Spacer(Modifier.height(18.dp))
            // Sends the current text exactly as typed, with no trimming; an empty field arrives as
            // an empty string rather than null.
            PrimaryButton("Save", onClick = { onSave(agent, ref, alwaysForNumber) })
            Spacer(Modifier.height(6.dp))
            SkipButton(onClick = onSkip)
        }
    }
}

@Composable
private fun SummaryCard(recording: RecordingEntity) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CvRadius.card))
            .background(Cv.colors.canvas)
            .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.card))
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // Prefers the E.164 form and falls back to the raw number. "Number withheld" appears only
        // when both are null; a blank string is shown as it is.
        val number = recording.numberE164 ?: recording.numberRaw ?: "Number withheld"
        Text(number, style = Cv.type.sheetNumber, color = Cv.colors.textPrimary)
        Spacer(Modifier.height(4.dp))
        Row {
            // Any direction other than INCOMING is labelled Outgoing.
            val dir = if (recording.direction == Direction.INCOMING) "Incoming" else "Outgoing"
            Text("$dir · ", style = Cv.type.secondary, color = Cv.colors.textMuted)
            // Duration text comes from CvFormat.duration applied to the millisecond value, set in
            // the metadata style between the two muted labels.
            Text(
                CvFormat.duration(recording.durationMs),
                style = Cv.type.rowMetadata,
                color = Cv.colors.textMuted,
            )
            Text(" · saved", style = Cv.type.secondary, color = Cv.colors.textMuted)
        }
    }
}
