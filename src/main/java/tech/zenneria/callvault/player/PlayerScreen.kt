/*
 * Shows the playback screen for one recording and wires its controls to a `PlaybackEngine` and to
 * callbacks owned by the caller. `PlayerScreen` reads the recording, analysis, transcript and
 * verification status from `PlayerState`, subscribes to the engine's state flows, and passes plain
 * values down into private section composables. Actions go back out two ways. Seek, skip, speed,
 * channel, boost and even-out call the engine directly. Renaming, reference and notes edits,
 * protection, deletion, hashing, sharing and transcription go through the callbacks. Times stay in
 * microseconds for the engine and are divided to milliseconds for display. Reference and notes
 * edits are reported only after 600 ms without typing.
 */
package tech.zenneria.callvault.player

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.data.model.TranscriptState
import tech.zenneria.callvault.transcribe.TranscriptionController
import tech.zenneria.callvault.transcribe.WhisperBridge
import tech.zenneria.callvault.ui.CvFormat
import tech.zenneria.callvault.ui.components.CvDivider
import tech.zenneria.callvault.ui.icons.ChevronLeft
import tech.zenneria.callvault.ui.icons.ChevronRight
import tech.zenneria.callvault.ui.icons.ClearX
import tech.zenneria.callvault.ui.icons.Copy
import tech.zenneria.callvault.ui.icons.PauseGlyph
import tech.zenneria.callvault.ui.icons.Pencil
import tech.zenneria.callvault.ui.icons.PlayGlyph
import tech.zenneria.callvault.ui.icons.ShieldCheck
import tech.zenneria.callvault.ui.icons.SkipArc
import tech.zenneria.callvault.ui.icons.TranscriptLines
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth
import tech.zenneria.callvault.ui.theme.minTouchTarget

/**
 * The recording-playback screen. Lays out the player controls for the loaded
 * recording and shows nothing while [PlayerState.recording] is null.
 */
@Composable
fun PlayerScreen(
    state: PlayerState,
    engine: PlaybackEngine,
    onBack: () -> Unit,
    onRename: (String) -> Unit,
    onNotesChanged: (String) -> Unit,
    onReferenceChanged: (String) -> Unit,
    onVerifyHash: () -> Unit,
    onShare: () -> Unit,
    onCopyReference: (String) -> Unit,
    onSetProtected: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onTranscribe: () -> Unit,
    onToggleTranscript: () -> Unit,
) {
    val recording = state.recording ?: return
    // Each engine flow is collected as Compose state, so any change recomposes the screen. Updates
    // to `positionUs` move the elapsed clock and the waveform playhead.
    val isPlaying by engine.isPlaying.collectAsState()
    val positionUs by engine.positionUs.collectAsState()
    val channelMode by engine.channelMode.collectAsState()
    val speed by engine.speed.collectAsState()
    val boostDb by engine.boostDb.collectAsState()
    val evenOut by engine.evenOut.collectAsState()
    // `analysis` is null until analysis finishes, and it stays null if analysis fails. It supplies
    // both the preferred duration and the waveform bars, so both fall back together.
    val analysis = state.analysis
    // Prefer the analysed duration; fall back to the stored one until analysis is available.
    val durationUs = analysis?.durationUs ?: (recording.durationMs * 1000L)

    // Sections are stacked top to bottom in this fixed order. The whole column scrolls, because
    // the expanded audio controls, the notes and an open transcript can exceed the screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // `currentTitle` is passed separately from the displayed fallback chain. Editing then
        // starts from the stored title, or from an empty field when there is none, never from the
        // contact name or number.
        BackHeader(
            // Fall back through the contact name and the number to a generic label.
            title = recording.title
                ?: recording.contactNameSnapshot
                ?: recording.numberE164
                ?: "Recording",
            currentTitle = recording.title,
            onBack = onBack,
            onRename = onRename,
        )
        // Uses the E.164 number when present, otherwise the raw number. If both are null,
        // `MetaBlock` shows "Number withheld".
        MetaBlock(
            number = recording.numberE164 ?: recording.numberRaw,
            agentName = recording.agentName,
            organisation = state.organisationName,
            direction = recording.direction,
            startedAt = recording.startedAt,
            durationMs = recording.durationMs,
            fileSizeBytes = recording.fileSizeBytes,
        )
        // A zero or negative duration would divide by zero, so it yields 0. Otherwise, for
        // example, 30_000_000 µs into 120_000_000 µs gives 0.25. The value is not clamped here;
        // `drawWaveform` clamps it.
        val fraction = if (durationUs > 0L) positionUs.toFloat() / durationUs else 0f
        Waveform(
            bars = analysis?.bars,
            analysing = state.analysing,
            failed = state.analysisFailed,
            progress = fraction,
            // Translate a 0..1 fraction of the timeline into a seek target.
            onSeekFraction = { engine.seekTo((durationUs * it.coerceIn(0f, 1f)).toLong()) },
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Integer division turns microseconds into whole milliseconds before formatting, so
            // 1_234_567 µs becomes 1_234 ms.
            Text(
                text = CvFormat.clockStyle(positionUs / 1000),
                color = Cv.colors.textPrimary,
                style = Cv.type.metadata,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = CvFormat.clockStyle(durationUs / 1000),
                color = Cv.colors.textMuted,
                style = Cv.type.metadata,
            )
        }
        // The two skip buttons pass opposite signs of the same `PlaybackEngine.SKIP_US` offset, so
        // both move by the same amount.
        Transport(
            isPlaying = isPlaying,
            onPlayPause = { engine.togglePlayPause() },
            onBack10 = { engine.skip(-PlaybackEngine.SKIP_US) },
            onForward10 = { engine.skip(PlaybackEngine.SKIP_US) },
        )
        SpeedControl(selected = speed, onSelect = { engine.setSpeed(it) })
        // The engine's channel choice only applies when the recording's own data-model mode is
        // SEPARATE; for any other mode the selector is shown disabled. The data-model type is
        // fully qualified because the bare name `ChannelMode` in this package refers to the
        // player's own type, which the control uses.
        ChannelControl(
            selected = channelMode,
            enabled = recording.channelMode == tech.zenneria.callvault.data.model.ChannelMode.SEPARATE,
            onSelect = { engine.setChannelMode(it) },
        )
        AudioSection(
            boostDb = boostDb,
            evenOut = evenOut,
            onBoost = { engine.setBoostDb(it) },
            onEvenOut = { engine.setEvenOut(it) },
        )
        // The stored reference is passed in, and changes come back through `onReferenceChanged`
        // after the debounce. `onCopyReference` receives the current draft.
        ReferenceField(
            reference = recording.reference,
            onReferenceChanged = onReferenceChanged,
            onCopy = onCopyReference,
        )
        NotesField(notes = recording.notes, onNotesChanged = onNotesChanged)
        Actions(
            verification = state.verification,
            onShare = onShare,
            onVerifyHash = onVerifyHash,
        )
        // Whether this appears at all depends on `WhisperBridge.isAvailable()`. The button's label
        // and whether it reacts follow `state.transcript`.
        TranscribeAction(
            transcript = state.transcript,
            isOpen = state.transcriptOpen,
            onTranscribe = onTranscribe,
            onToggle = onToggleTranscript,
        )
        // The transcript block is composed only while the caller's `transcriptOpen` flag is set.
        // Toggling goes through `onToggleTranscript`, not through local state.
        if (state.transcriptOpen) {
            Spacer(Modifier.height(16.dp))
            TranscriptBlock(
                view = state.transcript,
                // Transcript times are in milliseconds; the engine seeks in microseconds.
                onSeekToMs = { ms -> engine.seekTo(ms * 1000) },
            )
        }
        ProtectAndDelete(
            isProtected = recording.isProtected,
            onSetProtected = onSetProtected,
            onDelete = onDelete,
        )
        // Trailing space so the last buttons and the protection note are not flush with the bottom
        // edge when scrolled to the end.
        Spacer(Modifier.height(24.dp))
    }
}

// Seeks to the given fraction of the duration.
private fun seekToFraction(engine: PlaybackEngine, durationMs: Long, fraction: Float) {
    engine.seekTo((fraction * durationMs).toLong())
}

/**
 * Shows a back button beside either the title row or, while editing, a single-line text field with
 * a Save action.
 */
@Composable
private fun BackHeader(title: String, currentTitle: String?, onBack: () -> Unit, onRename: (String) -> Unit) {
    // `editing` is not keyed, so it survives title updates. It is cleared only by Save.
    var editing by remember { mutableStateOf(false) }
    // Keyed on `currentTitle`, so when a saved title comes back from the caller, the draft is
    // reset to it. A null title gives an empty draft.
    var text by remember(currentTitle) { mutableStateOf(currentTitle ?: "") }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The back tap target is sized to `minTouchTarget` even though the chevron itself is 22dp.
        Box(
            modifier = Modifier.size(minTouchTarget).clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            ChevronLeft(size = 22.dp, color = Cv.colors.textPrimary)
        }
        if (editing) {
            BasicTextField(
                text,
                { text = it },
                modifier = Modifier.weight(1f).defaultMinSize(minHeight = minTouchTarget),
                textStyle = Cv.type.screenTitle.copy(color = Cv.colors.textPrimary),
                singleLine = true,
                cursorBrush = SolidColor(Cv.colors.textPrimary),
            )
            Text(
                "Save",
                color = Cv.colors.signalGreen,
                style = Cv.type.pillAction,
                modifier =
                    Modifier.defaultMinSize(minHeight = minTouchTarget)
                        .clickable {
                            // The text is passed exactly as typed, including an empty string. Edit
                            // mode closes immediately, whatever the caller does with it.
                            onRename(text)
                            editing = false
                        }
                        .padding(horizontal = 12.dp, vertical = 14.dp),
            )
        } else {
            // The whole title row, including the pencil, is the tap target that enters edit mode.
            Row(
                modifier =
                    Modifier.weight(1f)
                        .defaultMinSize(minHeight = minTouchTarget)
                        .clickable { editing = true }
                        .padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    title,
                    color = Cv.colors.textPrimary,
                    style = Cv.type.screenTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Pencil(size = 16.dp, color = Cv.colors.textMuted)
            }
        }
    }
}

/**
 * Builds three muted metadata lines: the number, a who/direction line, and date, time, duration
 * and size.
 */
@Composable
private fun MetaBlock(
    number: String?,
    agentName: String?,
    organisation: String?,
    direction: Direction,
    startedAt: Long,
    durationMs: Long,
    fileSizeBytes: Long,
) = Column(
    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    Text(
        text = number ?: "Number withheld",
        color = if (number != null) Cv.colors.textPrimary else Cv.colors.textMuted,
        style = Cv.type.metadata,
    )
    Spacer(Modifier.height(4.dp))
    // `listOfNotNull` drops a null organisation, and a blank or null agent name becomes null and
    // is dropped too. The separators then appear only between the parts that remain. With no
    // organisation and a blank agent, only `direction.wire` is shown.
    val who = listOfNotNull(
        organisation,
        direction.wire,
        agentName?.takeIf { it.isNotBlank() }?.let { "spoke to $it" },
    ).joinToString(" · ")
    Text(text = who, color = Cv.colors.textMuted, style = Cv.type.metadata)
    Spacer(Modifier.height(4.dp))
    Text(
        text = buildString {
            // Date with year, clock time, duration and file size are joined by " · " in that fixed
            // order, so each part is always present.
            append(CvFormat.dateWithYear(startedAt)); append(" · ")
            append(CvFormat.clock(startedAt)); append(" · ")
            append(CvFormat.duration(durationMs)); append(" · ")
            append(CvFormat.bytes(fileSizeBytes))
        },
        color = Cv.colors.textMuted,
        style = Cv.type.metadata,
    )
}

/**
 * Draws the seekable waveform area. It shows a status text while bars are missing and the drawn
 * bars once they exist.
 */
@Composable
private fun Waveform(
    bars: FloatArray?,
    analysing: Boolean,
    failed: Boolean,
    progress: Float,
    onSeekFraction: (Float) -> Unit,
) = Box(
    modifier = Modifier
        .fillMaxWidth()
        .padding(start = 20.dp, top = 36.dp, end = 20.dp)
        .height(72.dp)
        // Taps and horizontal drags seek to the touched fraction of the width.
        .pointerInput(bars) {
            // The tap's x position is divided by the box width and clamped, so a tap at 150px on a
            // 300px-wide box seeks to 0.5.
            detectTapGestures { offset -> onSeekFraction((offset.x / size.width).coerceIn(0f, 1f)) }
        }
        .pointerInput(bars) {
            // Every drag movement reports its current position, so playback follows the finger
            // continuously rather than seeking once on release. The drag amount argument is
            // ignored.
            detectHorizontalDragGestures { change, _ ->
                onSeekFraction((change.position.x / size.width).coerceIn(0f, 1f))
            }
        },
    contentAlignment = Alignment.Center,
) {
    // `analysing` takes priority over `failed`. When neither is set, the text is empty and the
    // area stays blank.
    if (bars == null) {
        Text(
            text = if (analysing) "Reading waveform…" else if (failed) "Waveform unavailable on this device" else "",
            color = if (failed) Cv.colors.attention else Cv.colors.textMuted,
            style = Cv.type.caption,
        )
    } else {
        // The colours are resolved here during composition and handed to the drawing lambda as
        // plain values.
        val played = Cv.colors.channelBlue; val remaining = Cv.colors.waveformRemaining; val cursor = Cv.colors.textPrimary
        Canvas(Modifier.fillMaxSize()) { drawWaveform(bars, progress, cursor, played, remaining) }
    }
}

// Draws the amplitude bars, tinted by playback progress, and the playhead line over them.
private fun DrawScope.drawWaveform(
    amplitudes: FloatArray,
    progress: Float,
    playheadColor: Color,
    playedColor: Color,
    unplayedColor: Color,
) {
    // Bars share the width after subtracting the gaps between them. For example, a 300px width
    // with 50 bars and 2px gaps gives (300 − 98) / 50 = 4.04px per bar, and the width never drops
    // below 1px.
    val count = amplitudes.size
    val gap = 2.dp.toPx()
    val barWidth = ((size.width - gap * (count - 1)) / count).coerceAtLeast(1f)
    val minH = 8.dp.toPx()
    val maxH = 64.dp.toPx()
    // `played` is measured in bars, so bar `i` counts as played while `i < played`. With progress
    // 0.25 and 40 bars, bars 0 to 9 take the played colour.
    val played = progress.coerceIn(0f, 1f) * count

    amplitudes.forEachIndexed { i, amp ->
        val x = i * (barWidth + gap)
        // Amplitudes are mapped linearly from `minH` to `maxH` and clamped, so 0.5 gives 8 + 0.5 ×
        // 56 = 36dp. Values outside 0..1 stick to the limits.
        val h = (minH + amp * (maxH - minH)).coerceIn(minH, maxH)
        // Each bar is centred vertically in the canvas, so its height grows equally up and down.
        val top = (size.height - h) / 2f
        val color = if (i < played) playedColor else unplayedColor
        drawRoundRect(
            color = color,
            topLeft = Offset(x, top),
            size = Size(barWidth, h),
            cornerRadius = CornerRadius(1.dp.toPx()),
        )
    }

    // The playhead's x is clamped so the 2dp line stays inside the canvas. At progress 1 it is
    // drawn at width − 2dp instead of past the right edge.
    val headX = (progress.coerceIn(0f, 1f) * size.width).coerceIn(0f, size.width - 2.dp.toPx())
    // The playhead reaches 4dp above and below the tallest possible bar, so it stays visible over
    // full-height bars.
    drawRect(
        color = playheadColor,
        topLeft = Offset(headX, (size.height - maxH) / 2f - 4.dp.toPx()),
        size = Size(2.dp.toPx(), maxH + 8.dp.toPx()),
    )
}

@Composable
private fun Transport(
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onBack10: () -> Unit,
    onForward10: () -> Unit,
) {
    // Lays out back-skip, play/pause and forward-skip centred on one row, 36dp apart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 28.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SkipButton(
            forward = false,
            onClick = onBack10,
        )
        Spacer(modifier = Modifier.width(36.dp))

        // The 76dp circular button calls `onPlayPause`. Its glyph follows `isPlaying`, which comes
        // from the engine's flow, so it switches only once the engine reports the change.
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .background(Cv.colors.textPrimary)
                .clickable { onPlayPause() },
            contentAlignment = Alignment.Center,
        ) {
            if (isPlaying) {
                PauseGlyph(size = 26.dp, color = Cv.colors.canvas)
            } else {
                PlayGlyph(size = 26.dp, color = Cv.colors.canvas)
            }
        }

        Spacer(modifier = Modifier.width(36.dp))
        SkipButton(
            forward = true,
            onClick = onForward10,
        )
    }
}

@Composable
private fun SkipButton(
    forward: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .size(56.dp)
            .clickable { onClick() },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The same arc glyph is used for both directions; `forward` selects its orientation. The
        // "10" caption below it is fixed text.
        SkipArc(size = 26.dp, color = Cv.colors.textPrimary, forward = forward)
        Text(
            text = "10",
            color = Cv.colors.textMuted,
            style = Cv.type.rowMetadata,
        )
    }
}

// Draws a row of selectable labels; the selected one is highlighted only while enabled.
@Composable
private fun SegmentedControl(
    labels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    enabled: Boolean = true,
    mono: Boolean = false,
) {
    // The selection is an index into `labels`. Callers map their own values to and from indices.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CvRadius.input))
            .background(Cv.colors.surface)
            .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.input))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        labels.forEachIndexed { index, label ->
            val selected = index == selectedIndex && enabled
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(CvRadius.segmentInner))
                    .background(if (selected) Cv.colors.channelBlue else Color.Transparent)
                    .clickable(enabled = enabled) { onSelect(index) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = when {
                        // Disabled labels use the border colour and take priority over the
                        // selected and unselected colours.
                        !enabled -> Cv.colors.border
                        selected -> Cv.colors.textPrimary
                        else -> Cv.colors.textMuted
                    },
                    style = when {
                        // `mono` overrides the selected/unselected text styles, so a mono control
                        // shows selection only through the background.
                        mono -> Cv.type.rowMetadata
                        selected -> Cv.type.segmentSelected
                        else -> Cv.type.segmentUnselected
                    },
                )
            }
        }
    }
}

/**
 * The speed steps offered by `SpeedControl`. A segment's index maps straight back to the value in
 * this list.
 */
private val SPEEDS = listOf(1f, 1.25f, 1.5f, 2f)

@Composable
private fun EvenOutControl(enabled: Boolean, onSelect: (Boolean) -> Unit) {
    Column(Modifier.padding(top = 20.dp)) {
        Text("Even out voices", color = Cv.colors.textMuted, style = Cv.type.secondary)
        Spacer(Modifier.height(8.dp))
        // The Boolean maps to index 1 for On and 0 for Off, and a tap reports `it == 1` back as a
        // Boolean.
        SegmentedControl(listOf("Off", "On"), if (enabled) 1 else 0, { onSelect(it == 1) })
        Spacer(Modifier.height(7.dp))
        Text("Lifts the quieter party. Raises background noise with it.", color = Cv.colors.textMuted, style = Cv.type.metadata)
    }
}

@Composable
private fun BoostControl(selectedDb: Int, onSelect: (Int) -> Unit) {
    Column(Modifier.padding(top = 20.dp)) {
        Text("Boost", color = Cv.colors.textMuted, style = Cv.type.secondary)
        Spacer(Modifier.height(8.dp))
        // A step of 0 is labelled "Off" and every other step "+n". For example, a step of 3 reads
        // "+3".
        val labels = PlaybackEngine.BOOST_STEPS.map { if (it == 0) "Off" else "+$it" }
        // A `boostDb` that is not one of the steps gives index −1, which is raised to 0, so the
        // first segment is highlighted.
        SegmentedControl(labels, PlaybackEngine.BOOST_STEPS.indexOf(selectedDb).coerceAtLeast(0), { onSelect(PlaybackEngine.BOOST_STEPS[it]) })
    }
}

@Composable
private fun SpeedControl(selected: Float, onSelect: (Float) -> Unit) {
    Column(Modifier.padding(start = 20.dp, top = 32.dp, end = 20.dp)) {
        Text("Speed", color = Cv.colors.textMuted, style = Cv.type.secondary)
        Spacer(Modifier.height(8.dp))
        // Whole speeds are shown without a decimal part, e.g. "1x" instead of "1.0x"
        val labels = SPEEDS.map { (if (it == it.toInt().toFloat()) it.toInt().toString() else it.toString()) + "x" }
        // Matching uses exact float equality. A speed outside `SPEEDS` highlights the first
        // segment rather than none.
        SegmentedControl(labels, SPEEDS.indexOfFirst { it == selected }.coerceAtLeast(0), { onSelect(SPEEDS[it]) })
    }
}

@Composable
private fun ReferenceField(
    reference: String?,
    onReferenceChanged: (String) -> Unit,
    onCopy: (String) -> Unit,
) {
    // Keyed on `reference`, so a new stored value from the caller replaces the local draft and
    // discards unsaved typing.
    var draft by remember(reference) { mutableStateOf(reference ?: "") }

    // Debounced autosave — 600 ms after the last edit.
    LaunchedEffect(draft) {
        // The effect is keyed on `draft`, so each keystroke cancels the pending delay and starts a
        // new one. A draft equal to the stored value, with null read as empty, is never reported.
        // This covers the reset after a save returns. Leaving the screen during the wait cancels
        // the effect.
        if (draft != (reference ?: "")) {
            delay(600)
            onReferenceChanged(draft)
        }
    }

    Column(
        modifier = Modifier.padding(start = 20.dp, top = 24.dp, end = 20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Helper label
        Text(
            text = "Reference",
            color = Cv.colors.textMuted,
            style = Cv.type.secondary,
        )
        Spacer(Modifier.height(7.dp))
        // Reference field
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = minTouchTarget)
                .clip(RoundedCornerShape(CvRadius.input))
                .background(Cv.colors.surface)
                .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.input))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The placeholder sits under the text field in the same Box. It is only composed
                // while the draft is empty, so it disappears as soon as typing starts.
                if (draft.isEmpty()) {
                    Text(
                        "Add a reference",
                        color = Cv.colors.textMuted,
                        style = Cv.type.referenceValue,
                    )
                }
                BasicTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = Cv.type.referenceValue.copy(color = Cv.colors.textPrimary),
                    cursorBrush = SolidColor(Cv.colors.textPrimary),
                )
            }
            // Copy affordance — only when there's content
            if (draft.isNotEmpty()) {
                // Copy hands over the current draft, which can be newer than the saved reference
                // while the debounce is still pending.
                Box(
                    modifier = Modifier.size(minTouchTarget).clickable { onCopy(draft) },
                    contentAlignment = Alignment.Center,
                ) {
                    Copy(size = 18.dp, color = Cv.colors.textMuted)
                }
            }
        }
    }
}

// Saves notes on a debounce: each edit restarts the wait before the change is reported.
@Composable
private fun NotesField(notes: String?, onNotesChanged: (String) -> Unit) {
    // Keyed on [notes] so a new value from outside replaces the local draft.
    var draft by remember(notes) { mutableStateOf(notes ?: "") }

    // Each edit cancels the previous wait. Once 600 ms pass with no new edit, the draft is
    // reported, unless it equals the stored notes with null read as empty.
    LaunchedEffect(draft) {
        if (draft != (notes ?: "")) {
            delay(600)
            onNotesChanged(draft)
        }
    }

    Column(modifier = Modifier.padding(start = 20.dp, top = 24.dp, end = 20.dp)) {
        Text("Notes", color = Cv.colors.textMuted, style = Cv.type.secondary)
        Spacer(Modifier.height(7.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 88.dp)
                .clip(RoundedCornerShape(CvRadius.input))
                .background(Cv.colors.surface)
                .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.input))
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // The hint is layered under the field and shown only while the draft is empty.
            if (draft.isEmpty()) Text("What was agreed?", color = Cv.colors.textMuted, style = Cv.type.settingsLabel)
            // No `singleLine` is set, so the field wraps and the box grows past its 88dp minimum
            // as notes get longer.
            BasicTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = Cv.type.settingsLabel.copy(color = Cv.colors.textPrimary, lineHeight = 21.sp),
                cursorBrush = SolidColor(Cv.colors.textPrimary),
            )
        }
    }
}

/**
 * Transcribe control. Its label and tappability follow the [TranscriptionController.View]
 * state: RUNNING or PENDING reads "Transcribing…" and disables the click, INTERRUPTED reads
 * "Resume", FAILED reads "Retry", DONE reads "Transcribe again". A View/Hide toggle is shown
 * once the transcript has words. Hidden entirely when Whisper is not available.
 */
@Composable
private fun TranscribeAction(
    transcript: TranscriptionController.View,
    isOpen: Boolean,
    onTranscribe: () -> Unit,
    onToggle: () -> Unit,
) {
    // Nothing is composed at all when `WhisperBridge.isAvailable()` is false, including the
    // View/Hide toggle for an existing transcript.
    if (!WhisperBridge.isAvailable()) return

    // PENDING is treated the same as RUNNING, so a queued job already shows "Transcribing…" and
    // blocks repeat requests.
    val running = transcript.state == TranscriptState.RUNNING || transcript.state == TranscriptState.PENDING
    val label = when {
        running -> "Transcribing…"
        transcript.state == TranscriptState.INTERRUPTED -> "Resume"
        transcript.state == TranscriptState.FAILED -> "Retry"
        transcript.state == TranscriptState.DONE -> "Transcribe again"
        else -> "Transcribe"
    }

    Column(
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The button stays visually tappable while running. The remembered click lambda checks
            // `running` and ignores the tap. It is keyed on `running` and `onTranscribe`, so it is
            // rebuilt when either changes.
            ActionButton(
                label,
                Modifier.weight(1f),
                if (running) Cv.colors.attention else Cv.colors.textPrimary,
                onClick = remember(running, onTranscribe) { { if (!running) onTranscribe() } }
            ) {
                TranscriptLines(17.dp, if (running) Cv.colors.attention else Cv.colors.textPrimary)
            }
            // The toggle depends on `hasWords`, not on the DONE state, so it can appear for any
            // state whose transcript already has words.
            if (transcript.hasWords) {
                // The toggle has no icon; its label follows `isOpen`, which the caller owns.
                ActionButton(
                    if (isOpen) "Hide" else "View",
                    Modifier.weight(1f),
                    onClick = onToggle
                ) {}
            }
        }
    }
}

/**
 * Share and "Verify hash" buttons side by side, with a note below them
 * showing the outcome of the last hash verification.
 */
@Composable
private fun Actions(
    verification: HashVerification,
    onShare: () -> Unit,
    onVerifyHash: () -> Unit,
) {
    Column(modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            ActionButton("Share", Modifier.weight(1f), onClick = onShare) {
                Icon(Icons.Outlined.Share, contentDescription = null)
            }
            // Only the Checking state changes this label. The button still calls `onVerifyHash`
            // while a check is in progress.
            ActionButton(
                if (verification == HashVerification.Checking) "Checking…" else "Verify hash",
                Modifier.weight(1f),
                onClick = onVerifyHash,
            ) {
                Icon(Icons.Outlined.VerifiedUser, contentDescription = null)
            }
        }
        // Verified, Mismatch and Failed each show a coloured note, and Failed includes its reason.
        // Every other state, Checking included, shows no note.
        when (verification) {
            is HashVerification.Verified -> VerificationNote("Unaltered since capture — SHA-256 matches the sidecar", Cv.colors.signalGreen)
            is HashVerification.Mismatch -> VerificationNote("HASH MISMATCH — this audio is not what was captured", Cv.colors.liveRed)
            is HashVerification.Failed -> VerificationNote("Could not verify: ${verification.reason}", Cv.colors.attention)
            else -> Unit
        }
    }
}

@Composable
private fun ActionButton(
    label: String,
    modifier: Modifier = Modifier,
    labelColor: Color = Cv.colors.textPrimary,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // The whole 50dp rounded row is the click target, with the icon before the label. An empty
    // icon lambda still leaves the 8dp spacer.
    Row(
        modifier = modifier
            .height(50.dp)
            .clip(RoundedCornerShape(CvRadius.input))
            .background(Cv.colors.surface)
            .border(
                hairlineWidth,
                Cv.colors.border,
                RoundedCornerShape(CvRadius.input),
            )
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        icon()
        Spacer(Modifier.width(8.dp))
        Text(label, color = labelColor, style = Cv.type.smallButton)
    }
}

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

        // Labels and indices both come from `ChannelMode.entries` in declaration order, so a
        // tapped index maps straight back to the mode. `enabled` is passed positionally as the
        // fourth parameter.
        SegmentedControl(
            ChannelMode.entries.map { it.label },
            ChannelMode.entries.indexOf(selected),
            { onSelect(ChannelMode.entries[it]) },
            enabled,
        )

        // The explanation appears only when the control is disabled, which `PlayerScreen` sets for
        // any recording not captured in SEPARATE mode.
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
    // Local, unkeyed state, so the section starts collapsed each time it enters composition.
    var expanded by remember { mutableStateOf(false) }
    val anyActive = boostDb != 0 || evenOut
    // The summary combines both settings. With `boostDb` 3 and even-out on, it reads "+3 · On",
    // and with neither active it reads "Off".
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
            Spacer(Modifier.weight(1f))
            Text(
                text = summary,
                style = Cv.type.metadata,
                color = if (anyActive) Cv.colors.channelBlue else Cv.colors.textMuted,
            )
            Spacer(Modifier.width(8.dp))
            // The same chevron is rotated 90° to point down while the section is expanded.
            ChevronRight(
                size = 16.dp,
                color = Cv.colors.textMuted,
                modifier = Modifier.rotate(if (expanded) 90f else 0f),
            )
        }
        CvDivider(0.dp)

        // The boost and even-out controls are composed only while expanded. They still read the
        // engine's values each time they appear.
        if (expanded) {
            BoostControl(boostDb, onBoost)
            EvenOutControl(evenOut, onEvenOut)

            Spacer(Modifier.height(4.dp))
        }
    }
}

@Composable
private fun ProtectAndDelete(
    isProtected: Boolean,
    onSetProtected: (Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    // Deleting needs a second tap; the first tap only arms the confirmation.
    var confirm by remember { mutableStateOf(false) }
    Column(Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Toggling protection also disarms a pending delete confirmation, so an old first tap
            // cannot combine with a later one.
            ActionButton(
                label = if (isProtected) "Protected" else "Protect",
                icon = { ShieldCheck(size = 17.dp, color = if (isProtected) Cv.colors.signalGreen else Cv.colors.textPrimary) },
                modifier = Modifier.weight(1f),
                labelColor = if (isProtected) Cv.colors.signalGreen else Cv.colors.textPrimary,
                onClick = { confirm = false; onSetProtected(!isProtected) },
            )
            // The label checks protection first, then the armed state. A protected recording
            // always reads "Protected", and its button uses the border colour.
            ActionButton(
                label = if (isProtected) "Protected" else if (confirm) "Tap again" else "Delete",
                icon = { ClearX(size = 17.dp, color = if (isProtected) Cv.colors.border else Cv.colors.liveRed) },
                modifier = Modifier.weight(1f),
                labelColor = if (isProtected) Cv.colors.border else Cv.colors.liveRed,
                onClick = {
                    if (!isProtected) {
                        // The first tap on an unprotected recording only sets `confirm`; the
                        // second calls `onDelete`. Taps do nothing while the recording is
                        // protected.
                        if (confirm) onDelete() else confirm = true
                    }
                },
            )
        }
        // The note below explains why Delete does nothing, and it is shown only while the
        // recording is protected.
        if (isProtected) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Protected recordings are excluded from retention and cannot be deleted here",
                style = Cv.type.caption,
                color = Cv.colors.textMuted,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun VerificationNote(text: String, color: Color) {
    // A full-width, centred caption in the given colour, with 10dp above it to separate it from
    // the buttons.
    Text(
        text,
        color = color,
        style = Cv.type.caption,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        textAlign = TextAlign.Center,
    )
}
