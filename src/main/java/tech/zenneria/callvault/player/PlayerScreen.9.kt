package tech.zenneria.callvault.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.data.model.TranscriptState
import tech.zenneria.callvault.transcribe.TranscriptionController
import tech.zenneria.callvault.transcribe.WhisperBridge
import tech.zenneria.callvault.ui.icons.TranscriptLines
import tech.zenneria.callvault.ui.theme.Cv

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
    // Returning before the Column means nothing is laid out, not even the padding.
    if (!WhisperBridge.isAvailable()) return

    // PENDING counts as running, so a queued job cannot be started a second time.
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
            // The click is swallowed while running instead of the button being disabled. Keying
            // remember on running rebuilds the lambda when the state flips, so the guard never
            // holds a stale value.
            ActionButton(
                label,
                Modifier.weight(1f),
                if (running) Cv.colors.attention else Cv.colors.textPrimary,
                onClick = remember(running, onTranscribe) { { if (!running) onTranscribe() } }
            ) {
                TranscriptLines(17.dp, if (running) Cv.colors.attention else Cv.colors.textPrimary)
            }
            // Both buttons take weight 1f, so with the toggle shown the row splits evenly; without
            // it the transcribe button fills the width.
            if (transcript.hasWords) {
                ActionButton(
                    if (isOpen) "Hide" else "View",
                    Modifier.weight(1f),
                    onClick = onToggle
                ) {}
            }
        }
    }
}
