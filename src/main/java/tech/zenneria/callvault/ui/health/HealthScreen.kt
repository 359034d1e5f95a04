/*
 * Builds a scrollable health screen from a HealthState snapshot: an armed or not-armed banner, a
 * card of check rows, and a test-capture button beneath it. HealthScreen stacks these top to
 * bottom, and each check turns one or two state fields into a value string and a CheckStatus.
 * CheckRow then turns that status into an icon and colours. When Shizuku is unbound, ShizukuRow
 * adds a hint and a pill under its row through CheckRow's content slot. Apart from the scroll
 * position, everything shown comes from the given state, and taps are only forwarded to the
 * caller's two callbacks.
 */
package tech.zenneria.callvault.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.ui.CvFormat
import tech.zenneria.callvault.ui.components.CvCard
import tech.zenneria.callvault.ui.components.CvDivider
import tech.zenneria.callvault.ui.components.CvPill
import tech.zenneria.callvault.ui.components.TitleHeader
import tech.zenneria.callvault.ui.icons.CircleTick
import tech.zenneria.callvault.ui.icons.CircleX
import tech.zenneria.callvault.ui.icons.Mic
import tech.zenneria.callvault.ui.icons.ShieldCheck
import tech.zenneria.callvault.ui.icons.WarningTriangle
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth
import tech.zenneria.callvault.ui.theme.minTouchTarget

/**
 * Stateless entry point: the caller supplies the state and handles both actions. onReconnect is
 * wired to the Shizuku pill whichever label that pill shows.
 */
@Composable
fun HealthScreen(
    state: HealthState,
    onReconnect: () -> Unit,
    onTestCapture: () -> Unit,
) {
    // Vertical scrolling keeps the lower card rows and the test button reachable when the content
    // is taller than the screen.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        TitleHeader("Health")
        StateBlock(state)
        Spacer(Modifier.height(16.dp))

        CvCard(Modifier.padding(horizontal = 16.dp)) {
            Column {
                // A known route passes. A null route shows a dash as UNKNOWN rather than a
                // failure, because the route may simply not be determined yet.
                CheckRow(
                    "Capture route",
                    state.captureRoute?.let(::routeLabel) ?: "not yet determined",
                    if (state.captureRoute != null) CheckStatus.PASS else CheckStatus.UNKNOWN,
                )
                CvDivider()
                ShizukuRow(state, onReconnect)
                CvDivider()
                // A null timestamp reads "never" and is UNKNOWN, not FAIL. The backup row below
                // follows the same rule with "not set up".
                CheckRow(
                    "Last recording",
                    state.lastRecordingAt?.let { CvFormat.stamp(it) } ?: "never",
                    if (state.lastRecordingAt != null) CheckStatus.PASS else CheckStatus.UNKNOWN,
                )
                CvDivider()
                CheckRow(
                    "Last backup",
                    state.lastBackupAt?.let { CvFormat.stamp(it) } ?: "not set up",
                    if (state.lastBackupAt != null) CheckStatus.PASS else CheckStatus.UNKNOWN,
                )
                CvDivider()
                // The status comes from the separate storageHealthy flag, not from the free-bytes
                // figure shown. The text and the tick or X are therefore decided independently.
                CheckRow(
                    "Storage",
                    "${state.storageLabel} · ${CvFormat.bytes(state.storageFreeBytes)} free",
                    if (state.storageHealthy) CheckStatus.PASS else CheckStatus.FAIL,
                )
                CvDivider()
                CheckRow(
                    "Battery exclusion",
                    if (state.batteryExclusionGranted) "granted" else "not granted",
                    if (state.batteryExclusionGranted) CheckStatus.PASS else CheckStatus.FAIL,
                )
                CvDivider()
                // With watchMode off and 3 misses, this row reads "broadcast · 3 missed" with the
                // dash status. With watchMode on and the same 3 misses, it reads "always-on
                // watcher" and passes.
                CheckRow(
                    "Call detection",
                    if (state.watchMode) "always-on watcher"
                    else if (state.broadcastMisses > 0) "broadcast · ${state.broadcastMisses} missed"
                    else "broadcast",
                    // Missed broadcasts only matter while the watcher is off.
                    if (state.broadcastMisses > 0 && !state.watchMode) CheckStatus.UNKNOWN else CheckStatus.PASS,
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        TestCapture(onTestCapture = onTestCapture)
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * When armed, the banner uses the surface colour with a hairline border and green accents. When
 * not armed, it fills with the attention colour, drops the border and draws the icon and both
 * texts in the canvas colour.
 */
@Composable
private fun StateBlock(state: HealthState) {
    val shape = RoundedCornerShape(CvRadius.card)
    Row(
        Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(if (state.armed) Cv.colors.surface else Cv.colors.attention)
            .then(if (state.armed) Modifier.border(hairlineWidth, Cv.colors.border, shape) else Modifier)
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (state.armed) ShieldCheck(28.dp, Cv.colors.signalGreen)
        else WarningTriangle(28.dp, Cv.colors.canvas)

        Column {
            Text(
                if (state.armed) "Armed" else "Not armed",
                style = Cv.type.stateBlockTitle,
                color = if (state.armed) Cv.colors.signalGreen else Cv.colors.canvas,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                if (state.armed) "All calls recording"
                else "The next call will not be recorded",
                style = Cv.type.secondary,
                color = if (state.armed) Cv.colors.textMuted else Cv.colors.canvas,
            )
        }
    }
}

/**
 * The optional content is drawn below the row inside the same Column, so it stays between the
 * dividers that HealthScreen places around the row.
 */
@Composable
private fun CheckRow(
    label: String,
    value: String,
    status: CheckStatus,
    content: (@Composable () -> Unit)? = null,
) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = minTouchTarget)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A failure is never colour alone: the X carries it as well.
            when (status) {
                CheckStatus.PASS ->
                    CircleTick(18.dp, Cv.colors.signalGreen)
                CheckStatus.FAIL ->
                    CircleX(18.dp, Cv.colors.liveRed)
                // UNKNOWN draws a short muted bar inside an 18dp box, the same footprint as the
                // tick and the X, so labels stay aligned across rows.
                CheckStatus.UNKNOWN -> Box(
                    Modifier.size(18.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(Modifier.height(hairlineWidth * 3).width(10.dp).background(Cv.colors.textMuted))
                }
            }
            // The weighted label takes the leftover width, which pushes the value to the right
            // edge. FAIL turns both the label and the value red.
            Text(
                label,
                style = Cv.type.settingsLabel,
                modifier = Modifier.weight(1f),
                color = if (status == CheckStatus.FAIL) Cv.colors.liveRed else Cv.colors.textPrimary,
            )
            Text(
                value,
                style = Cv.type.metadata,
                color = if (status == CheckStatus.FAIL) Cv.colors.liveRed else Cv.colors.textMuted,
                textAlign = TextAlign.End,
            )
        }
        content?.invoke()
    }
}

@Composable
private fun ShizukuRow(state: HealthState, onReconnect: () -> Unit) {
    // Bound with a last bind time gives "yes, " plus a relative time; bound without one gives
    // "yes". Unbound with a loss time gives "no · lost " plus a clock time; unbound without one
    // gives "no".
    val value = when {
        state.shizukuBound -> "yes" +
            (state.lastBindAt?.let { ", ${CvFormat.relative(it)}" } ?: "")
        else -> "no" +
            (state.bindLostAt?.let { " · lost ${CvFormat.clock(it)}" } ?: "")
    }
    CheckRow(
        "Shizuku bound",
        value,
        if (state.shizukuBound) CheckStatus.PASS else CheckStatus.FAIL,
    ) {
        // The hint and pill appear only while unbound, which matches the FAIL status above.
        if (!state.shizukuBound) {
            Row(
                Modifier.fillMaxWidth().padding(start = 30.dp, end = 14.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A stopped Shizuku server takes precedence over any bindFailureReason. The
                // generic text is shown only when the server is running and no reason is set.
                Text(
                    if (!state.shizukuServerRunning) "Shizuku is not running. Start it in the Shizuku app."
                    else state.bindFailureReason ?: "Not connected to Shizuku",
                    style = Cv.type.secondary,
                    color = Cv.colors.textMuted,
                    modifier = Modifier.weight(1f),
                )
                // Both labels call the same onReconnect, so the caller must use the state to tell
                // "Reconnect" from "Open Shizuku".
                CvPill(
                    if (state.shizukuServerRunning) "Reconnect" else "Open Shizuku",
                    onReconnect,
                )
            }
        }
    }
}

/**
 * The whole 52dp row is the tap target. The caption under it is fixed text, and whatever recording
 * happens is up to onTestCapture.
 */
@Composable
private fun TestCapture(onTestCapture: () -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        // Clipping comes before background, border and clickable, so the fill and the press
        // indication follow the rounded input shape.
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(CvRadius.input))
                .background(Cv.colors.surface)
                .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.input))
                .clickable(onClick = onTestCapture),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Mic(17.dp, Cv.colors.textPrimary)
            Spacer(Modifier.width(10.dp))
            Text("Test capture", style = Cv.type.buttonLabel, color = Cv.colors.textPrimary)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Records five seconds and plays it back",
            style = Cv.type.caption,
            color = Cv.colors.textMuted,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * This when has no else branch, so adding a CaptureRoute value stops it compiling until that value
 * gets a label here.
 */
private fun routeLabel(route: CaptureRoute): String = when (route) {
    CaptureRoute.SHIZUKU_DUAL -> "shizuku · voice-call"
    CaptureRoute.SHIZUKU_MIXED -> "shizuku · mixed"
    CaptureRoute.MIC_FALLBACK -> "mic · degraded"
    CaptureRoute.VOIP_MIXED -> "app call · mixed"
}
