/*
 * Shows one recording from a labelling queue at a time, with a header and counter, a segmented
 * progress strip, a compact player, the call's number and metadata, label fields, and save and
 * skip actions. The agent, reference and always-label values are local state keyed on the
 * recording id, and they leave the screen only through onSaveAndNext. The player reads the
 * isPlaying and positionUs flows from the shared PlaybackEngine and drives it through skip,
 * togglePlayPause and seekTo. The Scrubber turns taps and horizontal drags into a 0..1 fraction,
 * which CompactPlayer scales to microseconds before seeking.
 */
package tech.zenneria.callvault.ui.labelling

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.player.PlaybackEngine
import tech.zenneria.callvault.ui.CvFormat
import tech.zenneria.callvault.ui.icons.ChevronLeft
import tech.zenneria.callvault.ui.icons.PauseGlyph
import tech.zenneria.callvault.ui.icons.PlayGlyph
import tech.zenneria.callvault.ui.icons.SkipArc
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth
import tech.zenneria.callvault.ui.theme.minTouchTarget

/**
 * Batch mode — one recording at a time. The caller supplies the *current* item plus a 1-based
 * [position]; [total] is the current queue size.
 *
 * [onSaveAndNext] receives the agent, the reference and whether "Always label this number" is on.
 * [onSkip] advances without labelling.
 */
@Composable
public fun BatchScreen(
    recording: RecordingEntity,
    position: Int,
    total: Int,
    engine: PlaybackEngine,
    onBack: () -> Unit,
    onSaveAndNext: (agent: String, reference: String, alwaysLabel: Boolean) -> Unit,
    onSkip: () -> Unit,
) {
    // Keyed on the recording id so the fields reset when the recording changes.
    var agent by remember(recording.id) { mutableStateOf(recording.agentName.orEmpty()) }
    // Starts from the stored reference, or an empty string when it is null, so a recording that
    // already has values opens with them filled in.
    var reference by remember(recording.id) { mutableStateOf(recording.reference.orEmpty()) }
    // Not read from the entity: the always-label choice starts off for every recording and is
    // reported only through onSaveAndNext.
    var alwaysLabel by remember(recording.id) { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                Modifier.size(minTouchTarget).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                ChevronLeft(22.dp, Cv.colors.textPrimary)
            }
            Spacer(Modifier.width(8.dp))
            Text("Unlabelled", color = Cv.colors.textPrimary, style = Cv.type.screenTitle)
            Spacer(Modifier.weight(1f))
            // Shown as given, with no clamping; position 3 and total 12 reads "3 of 12".
            Text("$position of $total", color = Cv.colors.textMuted, style = Cv.type.settingsValueNumeric)
        }
        ProgressStrip(position, total)
        // The duration comes from the recording entity, not from the engine, so the total time and
        // the scrub scale follow the stored length.
        CompactPlayer(engine, durationMs = recording.durationMs)
        Column(Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp)) {
            // Prefers the E.164 form, then the raw number, then fixed text when both are null.
            Text(
                recording.numberE164 ?: recording.numberRaw ?: "Number withheld",
                color = Cv.colors.textPrimary,
                style = Cv.type.batchNumber,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                "${CvFormat.stamp(recording.startedAt)} · ${CvFormat.duration(recording.durationMs)} · ${recording.direction.wire}",
                color = Cv.colors.textMuted,
                style = Cv.type.metadata,
            )
        }
        Column(Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp)) {
            // Checks only the E.164 field, so a recording that shows just a raw number still gets
            // a disabled always-label row.
            val hasNumber = !recording.numberE164.isNullOrBlank()
            LabelFields(
                agentName = agent,
                reference = reference,
                onAgentNameChange = { agent = it },
                onReferenceChange = { reference = it },
                fieldFill = Cv.colors.surface,
            )
            Spacer(Modifier.height(8.dp))
            AlwaysLabelRow(
                checked = alwaysLabel,
                enabled = hasNumber,
                onChange = { alwaysLabel = it },
            )
        }
        // This weighted spacer takes the leftover height, which pushes the action buttons to the
        // bottom of the screen.
        Spacer(Modifier.weight(1f))
        Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
            // Passes the field texts exactly as typed; nothing here trims or validates them.
            PrimaryButton("Save and next", onClick = { onSaveAndNext(agent, reference, alwaysLabel) })
            Spacer(Modifier.height(6.dp))
            // Skipping does not save the typed values; the remembered fields reset once the caller
            // supplies a recording with another id.
            SkipButton(onClick = onSkip)
        }
    }
}

/** Thin multi-segment progress strip — done segments blue, active in the primary text colour, pending border. */
@Composable
private fun ProgressStrip(position: Int, total: Int) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, top = 4.dp, end = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Draws at least one segment even when total is zero or negative. With position 3 and
        // total 5, segments 1 and 2 are blue, segment 3 uses the primary text colour, and segments
        // 4 and 5 use the border colour.
        for (i in 1..total.coerceAtLeast(1)) {
            val color = when {
                i < position -> Cv.colors.channelBlue
                i == position -> Cv.colors.textPrimary
                else -> Cv.colors.border
            }
            Box(Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(CvRadius.progress)).background(color))
        }
    }
}

/**
 * Compact controls for the shared engine: skip back and forward by SKIP_US, a round play or pause
 * toggle, and a scrubber with elapsed and total time.
 */
@Composable
private fun CompactPlayer(engine: PlaybackEngine, durationMs: Long) {
    val isPlaying by engine.isPlaying.collectAsState()
    val position by engine.positionUs.collectAsState()
    // Engine positions are in microseconds, so the millisecond duration is scaled to match; 60_000
    // ms becomes 60_000_000 µs.
    val durationUs = durationMs * 1000L

    Row(
        Modifier
            .padding(start = 16.dp, top = 16.dp, end = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(CvRadius.card))
            .background(Cv.colors.surface)
            .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.card))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Negating SKIP_US makes this button jump back by the same amount the forward button skips
        // ahead.
        Box(Modifier.size(minTouchTarget).clickable { engine.skip(-PlaybackEngine.SKIP_US) }, contentAlignment = Alignment.Center) {
            SkipArc(20.dp, Cv.colors.textPrimary, forward = false, stroke = 1.8f)
        }
        Box(
            Modifier.size(52.dp).clip(CircleShape).background(Cv.colors.textPrimary).clickable { engine.togglePlayPause() },
            contentAlignment = Alignment.Center,
        ) {
            // The glyph follows the collected isPlaying flow, so it changes whenever the engine's
            // state changes, not only on a tap here.
            if (isPlaying) PauseGlyph(20.dp, Cv.colors.canvas) else PlayGlyph(20.dp, Cv.colors.canvas)
        }
        Box(Modifier.size(minTouchTarget).clickable { engine.skip(PlaybackEngine.SKIP_US) }, contentAlignment = Alignment.Center) {
            SkipArc(20.dp, Cv.colors.textPrimary, forward = true, stroke = 1.8f)
        }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // The guard avoids dividing by zero when the duration is zero. A position of
            // 30_000_000 µs over 60_000_000 µs gives 0.5.
            val frac = if (durationUs > 0) position.toFloat() / durationUs else 0f
            // Scales the fraction back to microseconds, so 0.25 of 60_000_000 µs seeks to
            // 15_000_000 µs.
            Scrubber(frac) { engine.seekTo((it * durationUs).toLong()) }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth()) {
                // Divides microseconds by 1000 so that elapsed time uses the same millisecond unit
                // as the duration shown on the right.
                Text(CvFormat.clockStyle(position / 1000L), color = Cv.colors.textPrimary, style = Cv.type.rowMetadata)
                Spacer(Modifier.weight(1f))
                Text(CvFormat.clockStyle(durationMs), color = Cv.colors.textMuted, style = Cv.type.rowMetadata)
            }
        }
    }
}

/**
 * A thin seek bar made of a full-width track, a filled part and a round thumb, sized by progress;
 * taps and drags are reported as a fraction of the bar's width.
 */
@Composable
private fun Scrubber(progress: Float, onSeekFraction: (Float) -> Unit) {
    // The gesture handlers outlive recompositions, so they call the newest callback: the next
    // recording's duration.
    val seekFraction by rememberUpdatedState(onSeekFraction)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(minTouchTarget / 2)
            .pointerInput(Unit) {
                // Divides the tap's x by the bar width and clamps the result, so a tap at 150 px
                // on a 300 px bar reports 0.5.
                detectTapGestures { offset ->
                    seekFraction((offset.x / size.width).coerceIn(0f, 1f))
                }
            }
            .pointerInput(Unit) {
                // Seeks on every drag movement using the pointer's absolute x, so the playhead
                // follows the finger instead of summing drag amounts.
                detectHorizontalDragGestures { change, _ ->
                    seekFraction((change.position.x / size.width).coerceIn(0f, 1f))
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(CvRadius.progress)).background(Cv.colors.scrubberTrack))
        // The fill width is the clamped progress, so a position reported past the duration still
        // stops at the end of the bar.
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(3.dp)
                .clip(RoundedCornerShape(CvRadius.progress))
                .background(Cv.colors.channelBlue),
        )
        // Thumb at the leading edge.
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight(), contentAlignment = Alignment.CenterEnd) {
            // The thumb is drawn at the end of a box as wide as the fill, which places it on the
            // current position.
            Box(Modifier.size(12.dp).clip(CircleShape).background(Cv.colors.textPrimary))
        }
    }
}
