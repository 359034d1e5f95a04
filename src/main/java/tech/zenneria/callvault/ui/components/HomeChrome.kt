/*
 * Draws the home screen's top chrome: a wordmark row with a settings button, and a tappable status
 * banner whose fill, border, icon, texts and trailing controls follow a BannerState. StatusBanner
 * derives its colors from the state, then lays out an icon, a BannerText column and, while
 * recording, a timer and an optional StopPill; the other two states end with a chevron. Both
 * private helpers exist only to serve the banner. Callers supply every click handler, and no state
 * is held here.
 */
package tech.zenneria.callvault.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.R
import tech.zenneria.callvault.ui.icons.ChevronRight
import tech.zenneria.callvault.ui.icons.Gear
import tech.zenneria.callvault.ui.icons.ShieldCheck
import tech.zenneria.callvault.ui.icons.WarningTriangle
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth
import tech.zenneria.callvault.ui.theme.minTouchTarget

@Composable
fun WordmarkHeader(
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Height is fixed at 48dp and vertical padding takes 20dp of it, so the row's content gets
    // 28dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the "CALLVAULT" text beside it already names the screen.
        Image(
            painter = painterResource(R.drawable.callvault_mark),
            contentDescription = null,
            modifier = Modifier.size(width = 27.dp, height = 22.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(10.dp))
        Text("CALLVAULT", color = Cv.colors.textPrimary, style = Cv.type.wordmark)
        // The weighted spacer takes all leftover width, pushing the gear to the trailing edge.
        Spacer(Modifier.weight(1f))
        // Sized to minTouchTarget so the tap area is larger than the 22dp gear drawn inside it.
        Box(
            Modifier
                .size(minTouchTarget)
                .clickable(onClick = onSettings),
            contentAlignment = Alignment.Center,
        ) {
            Gear(size = 22.dp, color = Cv.colors.textMuted)
        }
    }
}

@Composable
fun StatusBanner(
    state: BannerState,
    onClick: () -> Unit,
    onStop: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(CvRadius.card)
    // Used twice below: NotArmed drops the border and turns the chevron to the canvas color.
    val isNotArmed = state is BannerState.NotArmed
    val isRecording = state is BannerState.Recording

    // Armed and NotArmed are matched as single objects, while Recording needs an is-check because
    // it carries number and elapsedLabel.
    val container = when (state) {
        BannerState.Armed -> Cv.colors.surface
        BannerState.NotArmed -> Cv.colors.attention
        is BannerState.Recording -> Cv.colors.surface
    }
    val borderColor = if (isRecording) Cv.colors.liveRed else Cv.colors.border

    // Modifier order matters. The first padding is an outer margin applied before clip and
    // background, so it lies outside the card. Clip comes before clickable, so the ripple stays
    // inside the rounded shape. The inner padding comes after clickable, so the whole card stays
    // tappable. NotArmed gets no border because its attention fill already sets it apart.
    Row(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(container)
            .then(if (isNotArmed) Modifier else Modifier.border(hairlineWidth, borderColor, shape))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (state) {
            BannerState.Armed -> {
                ShieldCheck(size = 22.dp, color = Cv.colors.signalGreen)
                BannerText(
                    title = "Armed",
                    titleColor = Cv.colors.signalGreen,
                    subtitle = "All calls recording",
                    subtitleColor = Cv.colors.textMuted,
                    modifier = Modifier.weight(1f),
                )
            }
            BannerState.NotArmed -> {
                WarningTriangle(size = 22.dp, color = Cv.colors.canvas)
                BannerText(
                    title = "Not armed",
                    titleColor = Cv.colors.canvas,
                    subtitle = "Tap to reconnect Shizuku",
                    subtitleColor = Cv.colors.canvas,
                    modifier = Modifier.weight(1f),
                )
            }
            is BannerState.Recording -> {
                // A 22dp box centers the 14dp dot, so it takes the same width as the 22dp icons in
                // the other states and the text lines up.
                Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                    Box(
                        Modifier
                            .size(14.dp)
                            .clip(CircleShape)
                            .background(Cv.colors.liveRed),
                    )
                }
                BannerText(
                    title = "Recording",
                    titleColor = Cv.colors.liveRed,
                    subtitle = state.number,
                    subtitleColor = Cv.colors.textMuted,
                    subtitleMono = true,
                    modifier = Modifier.weight(1f),
                )
                // elapsedLabel is shown exactly as passed in; any formatting is the caller's.
                Text(state.elapsedLabel, color = Cv.colors.textPrimary, style = Cv.type.liveTimer)
                // The pill appears only when a stop handler is passed, and the default null hides
                // it. The Row's 12dp spacedBy also applies around this spacer, so the timer and
                // pill end up 12 + 12 + 12 = 36dp apart.
                if (onStop != null) {
                    Spacer(Modifier.width(12.dp))
                    StopPill(onStop)
                }
            }
        }

        // While recording, the timer and stop pill hold the trailing edge, so the chevron is left
        // out.
        if (!isRecording) {
            ChevronRight(
                size = 18.dp,
                color = if (isNotArmed) Cv.colors.canvas else Cv.colors.textMuted,
            )
        }
    }
}

/**
 * When subtitle is null, both the spacer and the second line are omitted, leaving only the title.
 * subtitleMono switches the subtitle to the metadata style.
 */
@Composable
private fun BannerText(
    title: String,
    titleColor: Color,
    subtitle: String?,
    subtitleColor: Color,
    subtitleMono: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Text(title, color = titleColor, style = Cv.type.bannerTitle)
        if (subtitle != null) {
            Spacer(Modifier.height(2.dp))
            Text(
                subtitle,
                color = subtitleColor,
                style = if (subtitleMono) Cv.type.metadata else Cv.type.secondary,
            )
        }
    }
}

@Composable
private fun StopPill(onStop: () -> Unit) {
    // The tap target is this outer box at minTouchTarget height, which is taller than the 40dp
    // pill drawn inside.
    Box(
        Modifier
            .height(minTouchTarget)
            .clickable(onClick = onStop),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .height(40.dp)
                .clip(RoundedCornerShape(CvRadius.pill))
                .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.pill))
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An unclipped 12dp square serves as the stop symbol, in contrast to the round live
            // dot.
            Box(Modifier.size(12.dp).background(Cv.colors.liveRed))
            Text("Stop", color = Cv.colors.liveRed, style = Cv.type.smallButton)
        }
    }
}
