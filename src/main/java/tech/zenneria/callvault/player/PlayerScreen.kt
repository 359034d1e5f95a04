package tech.zenneria.callvault.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.CvFormat
import tech.zenneria.callvault.ui.theme.Cv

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
    // Returns before any layout, so nothing is composed until a recording is loaded.
    val recording = state.recording ?: return
    // Each engine flow is collected here, so every emission, including position ticks, recomposes
    // this screen.
    val isPlaying by engine.isPlaying.collectAsState()
    val positionUs by engine.positionUs.collectAsState()
    val channelMode by engine.channelMode.collectAsState()
    val speed by engine.speed.collectAsState()
    val boostDb by engine.boostDb.collectAsState()
    val evenOut by engine.evenOut.collectAsState()
    val analysis = state.analysis
    // Prefer the analysed duration; fall back to the stored one until analysis is available.
    val durationUs = analysis?.durationUs ?: (recording.durationMs * 1000L)

    // The whole column scrolls, since the stacked controls, notes and transcript can exceed the
    // screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BackHeader(
            // Fall back through the contact name and the number to a generic label.
            title = recording.title
                ?: recording.contactNameSnapshot
                ?: recording.numberE164
                ?: "Recording",
            rawTitle = recording.title,
            onBack = onBack,
            onRename = onRename,
        )
        // Shows the E.164 number when present and otherwise the raw number as captured.
        MetaBlock(
            number = recording.numberE164 ?: recording.numberRaw,
            agentName = recording.agentName,
            organisation = state.organisationName,
            direction = recording.direction,
            startedAt = recording.startedAt,
            durationMs = recording.durationMs,
            fileSizeBytes = recording.fileSizeBytes,
        )
        // Guards the division: with no analysis and a stored duration of zero, the fraction stays
        // 0 instead of NaN or infinity.
        val fraction = if (durationUs > 0L) positionUs.toFloat() / durationUs else 0f
        Waveform(
            bars = analysis?.bars,
            analysing = state.analysing,
            analysisFailed = state.analysisFailed,
            progress = fraction,
            // Translate a 0..1 fraction of the timeline into a seek target.
            onSeek = { engine.seekTo((durationUs * it.coerceIn(0f, 1f)).toLong()) },
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Engine positions are microseconds and the clock text takes milliseconds, so
            // 65_000_000 µs is passed as 65_000.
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
        // Skip offsets are in microseconds, so 10_000_000 moves ten seconds either way.
        Transport(
            isPlaying = isPlaying,
            onPlayPause = { engine.togglePlayPause() },
            onSkipBack = { engine.skip(-10_000_000L) },
            onSkipForward = { engine.skip(10_000_000L) },
        )
        SpeedControl(speed = speed, onSpeed = { engine.setSpeed(it) })
        // The selected mode comes from the engine, but whether the file holds separate channels
        // comes from the stored recording.
        ChannelControl(
            mode = channelMode,
            separate = recording.channelMode == tech.zenneria.callvault.data.model.ChannelMode.SEPARATE,
            onChange = { engine.setChannelMode(it) },
        )
        AudioSection(
            boost = boostDb,
            evenOut = evenOut,
            onBoost = { engine.setBoostDb(it) },
            onEvenOut = { engine.setEvenOut(it) },
        )
        ReferenceField(
            reference = recording.reference,
            onReferenceChanged = onReferenceChanged,
            onCopyReference = onCopyReference,
        )
        NotesField(notes = recording.notes, onNotesChanged = onNotesChanged)
        Actions(
            verification = state.verification,
            onShare = onShare,
            onVerifyHash = onVerifyHash,
        )
        TranscribeAction(
            transcript = state.transcript,
            open = state.transcriptOpen,
            onTranscribe = onTranscribe,
            onToggle = onToggleTranscript,
        )
        // The transcript block and its spacer are composed only while the transcript is open.
        if (state.transcriptOpen) {
            Spacer(Modifier.height(16.dp))
            TranscriptBlock(
                transcript = state.transcript,
                // Transcript times are in milliseconds; the engine seeks in microseconds.
                onSeekTo = { ms -> engine.seekTo(ms * 1000) },
            )
        }
        ProtectAndDelete(
            isProtected = recording.isProtected,
            onProtect = onSetProtected,
            onDelete = onDelete,
        )
        Spacer(Modifier.height(24.dp))
    }
}

private val SPEEDS = listOf(1.0f, 1.25f, 1.5f, 2.0f)
