/*
 * Renders the transcript section of a recording's player from a TranscriptionController.View: an
 * extracted-details card when there are extractions, then a notice that is always shown, then
 * either one status line or a card of tappable transcript lines. Both cards look up start times
 * and channels by ID in view.segments and view.transcripts. Tapping a row only calls onSeekToMs
 * with a millisecond offset, so the caller owns playback. Which branch shows depends on the order
 * of the checks on state and hasWords in TranscriptBlock.
 */
package tech.zenneria.callvault.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.data.db.entity.ExtractionEntity
import tech.zenneria.callvault.data.db.entity.TranscriptSegmentEntity
import tech.zenneria.callvault.data.model.ExtractionKind
import tech.zenneria.callvault.data.model.TranscriptChannel
import tech.zenneria.callvault.data.model.TranscriptState
import tech.zenneria.callvault.transcribe.TranscriptionController
import tech.zenneria.callvault.ui.CvFormat
import tech.zenneria.callvault.ui.components.CvDivider
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth
import tech.zenneria.callvault.ui.theme.minTouchTarget

/**
 * Both interrupted branches use this text. When words already exist, it follows the "Incomplete —
 * " prefix, and that is why it starts in lower case.
 */
private const val RESUMES_ITSELF =
    "stopped because a call started. It will resume by itself — tap Resume to start it now."

/**
 * Everything about a recording's transcript that isn't a minute on the timeline.
 *
 *  - **Extracted details**, when there are any, come first.
 *  - **Running** says so.
 *  - **Failed**, **interrupted** and **no speech** each get their own line.
 *  - **Done** renders the lines, each one seeking to where it was said.
 */
@Composable
fun TranscriptBlock(
    view: TranscriptionController.View,
    onSeekToMs: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
    ) {
        // With no extractions, the label, the card and the spacer below are all skipped, and the
        // section opens at "Transcript".
        if (view.extractions.isNotEmpty()) {
            SectionLabel("Extracted details")
            ExtractedDetails(
                extractions = view.extractions,
                segments = view.segments,
                onSeekToMs = onSeekToMs,
            )
            Spacer(Modifier.height(20.dp))
        }

        SectionLabel("Transcript")
        // The notice shows in every state, before any status or lines. Only its wording changes,
        // chosen by isAttributed.
        TranscriptNotice(isAttributed = view.isAttributed)

        // The order of these branches decides what shows. RUNNING or PENDING wins even if some
        // words exist. FAILED with words falls through to else, so the lines show with no failure
        // message. INTERRUPTED with words also reaches else and gets the "Incomplete" line above
        // its lines. Any other state with no words lands on the no-speech branch.
        when {
            view.state == TranscriptState.RUNNING || view.state == TranscriptState.PENDING ->
                StatusLine("Transcribing on this device…", Cv.colors.attention)

            view.state == TranscriptState.FAILED && !view.hasWords ->
                StatusLine("Transcription failed. The recording is untouched.", Cv.colors.liveRed)

            view.state == TranscriptState.INTERRUPTED && !view.hasWords ->
                StatusLine(RESUMES_ITSELF, Cv.colors.attention)

            // Finished with nothing in it is not failed — the audio is fine. It is
            // simply a call with nothing said in it.
            !view.hasWords ->
                StatusLine("No speech was found in this recording.", Cv.colors.textMuted)

            else -> {
                // A partial transcript is shown under a warning rather than hidden.
                if (view.state == TranscriptState.INTERRUPTED) {
                    StatusLine("Incomplete — $RESUMES_ITSELF", Cv.colors.attention)
                }
                // The map is keyed by transcript id. If two transcripts share an id, associate
                // keeps the last one's channel.
                Lines(
                    segments = view.segments,
                    channelOf = view.transcripts.associate { it.id to it.channel },
                    onSeekToMs = onSeekToMs,
                )
            }
        }
    }
}

@Composable
private fun Lines(
    segments: List<TranscriptSegmentEntity>,
    channelOf: Map<Long, TranscriptChannel>,
    onSeekToMs: (Long) -> Unit,
) {
    // The clip comes before the background, so the surface colour follows the rounded corners. The
    // border uses the same shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CvRadius.card))
            .background(Cv.colors.surface)
            .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.card)),
    ) {
        // The whole row is the tap target and seeks to the segment's start. The minimum height
        // keeps short lines at touch-target size.
        segments.forEachIndexed { index, segment ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = minTouchTarget)
                    .clickable { onSeekToMs(segment.startMs) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The fixed width keeps every line's text column starting at the same x, whatever
                // the clock string's length.
                Text(
                    text = CvFormat.clockStyle(segment.startMs),
                    color = Cv.colors.channelBlue,
                    style = Cv.type.rowMetadata,
                    modifier = Modifier.width(46.dp),
                )
                // The channel is looked up through segment.transcriptId. An id that is not in the
                // map gives null, so the line gets no speaker caption.
                Column(modifier = Modifier.weight(1f)) {
                    // A speaker caption appears only where the channels say who
                    // spoke; otherwise the line stands on its own.
                    speakerLabel(channelOf[segment.transcriptId])?.let { label ->
                        Text(
                            text = label,
                            color = Cv.colors.textMuted,
                            style = Cv.type.caption,
                        )
                        // This spacer is inside the let, so the gap appears only when a caption
                        // was drawn.
                        Spacer(Modifier.height(2.dp))
                    }
                    Text(
                        text = segment.text,
                        color = Cv.colors.textPrimary,
                        style = Cv.type.secondary,
                    )
                }
            }
            // Dividers go only between rows. An empty segments list still draws the empty bordered
            // card, but the !hasWords branch normally keeps this path from being reached without
            // words.
            if (index != segments.lastIndex) CvDivider(inset = 14.dp)
        }
    }
}

/**
 * Returns the caption text for a channel, or null when no caption should be drawn. Callers skip
 * the caption row on null.
 */
private fun speakerLabel(channel: TranscriptChannel?): String? = when (channel) {
    TranscriptChannel.UPLINK -> "You"
    TranscriptChannel.DOWNLINK -> "Them"
    // The voices share one channel and were never separated. To attribute a
    // line here would be a guess stated as a fact.
    TranscriptChannel.MIXED -> null
    // No channel recorded: there is no attribution to give.
    null -> null
}

@Composable
private fun ExtractedDetails(
    extractions: List<ExtractionEntity>,
    segments: List<TranscriptSegmentEntity>,
    onSeekToMs: (Long) -> Unit,
) {
    // Built once per composition so that each extraction finds its source segment's start by id.
    // If ids repeat, the last segment wins.
    val segmentStart = segments.associate { it.id to it.startMs }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CvRadius.card))
            .background(Cv.colors.surface)
            .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.card)),
    ) {
        // at is null when an extraction has no source segment, or when its segment is not in the
        // current list. For example, a sourceSegmentId of 42 with no segment 42 gives null.
        extractions.forEachIndexed { index, extraction ->
            val at = extraction.sourceSegmentId?.let { segmentStart[it] }

            // The clickable modifier is added only when a start time was found. Unlocated details
            // are not tappable, rather than seeking to zero.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = minTouchTarget)
                    .let { if (at != null) it.clickable { onSeekToMs(at) } else it }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = kindLabel(extraction.kind),
                    color = Cv.colors.textMuted,
                    style = Cv.type.caption,
                    modifier = Modifier.width(74.dp),
                )
                // Long values are cut to three lines with an ellipsis, so one extraction cannot
                // stretch the card without limit.
                Text(
                    text = extraction.value,
                    color = Cv.colors.textPrimary,
                    style = Cv.type.referenceValue,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The timestamp is shown only for located rows. Unlocated rows leave the value
                // column to take the remaining width.
                if (at != null) {
                    Text(
                        text = CvFormat.clockStyle(at),
                        color = Cv.colors.channelBlue,
                        style = Cv.type.rowMetadata,
                    )
                }
            }

            // As with the transcript lines, dividers separate rows and are not drawn after the
            // last one.
            if (index != extractions.lastIndex) CvDivider(inset = 14.dp)
        }
    }
}

/**
 * This when is an expression with no else, so the compiler makes every ExtractionKind have a label
 * here.
 */
private fun kindLabel(kind: ExtractionKind): String = when (kind) {
    ExtractionKind.REFERENCE -> "Reference"
    ExtractionKind.AMOUNT -> "Amount"
    ExtractionKind.DATE -> "Date"
    ExtractionKind.COMMITMENT -> "Commitment"
}

// ─── Small pieces ───────────────────────────────────────────────────────────

@Composable
private fun TranscriptNotice(isAttributed: Boolean) {
    // Attribution is claimed only where it was earned. On a single channel this
    // must say exactly what is true of it, and no more.
    val body = if (isAttributed) {
        "This transcript is an index, not the record. The audio is. Never cite a " +
            "line without listening back — speech recognition mangles reference " +
            "codes especially."
    } else {
        "This transcript is an index, not the record. The audio is. This recording " +
            "has one channel, so lines are not attributed to a speaker. Never cite " +
            "a line without listening back."
    }
    // The first padding adds space outside the box, below the notice. The second pads the text
    // inside the clipped, bordered surface.
    Text(
        text = body,
        color = Cv.colors.textMuted,
        style = Cv.type.caption,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(CvRadius.input))
            .background(Cv.colors.surface)
            .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.input))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}

@Composable
private fun SectionLabel(text: String) {
    // The start inset of 4dp sets the label slightly in from the cards' edge.
    Text(
        text = text,
        style = Cv.type.sectionHeader,
        color = Cv.colors.textMuted,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
    )
}

@Composable
private fun StatusLine(text: String, color: Color) {
    // The colour passed in marks severity: attention for running or interrupted, liveRed for
    // failed, and textMuted for no speech.
    Text(
        text = text,
        style = Cv.type.caption,
        color = color,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
    )
}
