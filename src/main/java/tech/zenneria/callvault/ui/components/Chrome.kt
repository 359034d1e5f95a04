/*
 * Supplies the shared Compose building blocks for screens: a title header, a card surface, an
 * inset divider, a pill action, and a bottom tab bar with badges. CvScreen sits at the top,
 * stacking caller content above CvTabBar. CvTabBar draws one column per CvTab entry, overlaying
 * CountBadge on CALLS and AttentionDot on HEALTH. Every piece takes its colours, type styles,
 * radii, hairlineWidth and minTouchTarget from the Cv theme, so a theme change restyles them all
 * together.
 */
package tech.zenneria.callvault.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.icons.TabCalls
import tech.zenneria.callvault.ui.icons.TabDirectory
import tech.zenneria.callvault.ui.icons.TabHealth
import tech.zenneria.callvault.ui.icons.TabSearch
import tech.zenneria.callvault.ui.icons.iconSizeTab
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth
import tech.zenneria.callvault.ui.theme.minTouchTarget

/** Screen header title. */
@Composable
fun TitleHeader(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        style = Cv.type.screenTitle,
        color = Cv.colors.textPrimary,
        modifier = modifier.padding(start = 20.dp, top = 12.dp, bottom = 14.dp),
    )
}

/** The card surface container. */
@Composable
fun CvCard(
    modifier: Modifier = Modifier,
    fill: Color? = null,
    bordered: Boolean = true,
    radius: Dp = CvRadius.card,
    content: @Composable () -> Unit,
) {
    // One shape serves both the clip and the border, so the border follows the same rounded
    // corners as the clipped fill.
    val shape = RoundedCornerShape(radius)
    // The clip comes before the background so the fill stays inside the rounded corners; a null
    // fill falls back to the surface colour. When bordered is false, the empty Modifier passed to
    // then leaves the chain unchanged.
    Box(
        modifier = modifier
            .clip(shape)
            .background(fill ?: Cv.colors.surface)
            .then(if (bordered) Modifier.border(hairlineWidth, Cv.colors.border, shape) else Modifier),
    ) { content() }
}

/** The row separator — hairline, left inset. */
@Composable
fun CvDivider(inset: Dp = 44.dp) {
    // Padding comes before height and background, so the inset stays unpainted. With the default
    // of 44dp, the hairline starts 44dp from the left edge and runs to the right edge.
    Box(
        modifier = Modifier.fillMaxWidth().padding(start = inset).height(hairlineWidth)
            .background(Cv.colors.border),
    )
}

/** Reusable bordered pill action. */
@Composable
fun CvPill(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentColor: Color = Cv.colors.textPrimary,
) {
    // Clickable sits on this outer box, which grows to at least minTouchTarget, so the tap area
    // can be taller than the 40dp pill drawn inside it.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = minTouchTarget)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Padding is applied after the border, so the label is inset 14dp inside the outline
        // rather than pushing the outline outward.
        Box(
            modifier = Modifier
                .height(40.dp) // the outer box supplies the minimum touch target
                .clip(RoundedCornerShape(CvRadius.pill))
                .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.pill))
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = label, style = Cv.type.pillAction, color = contentColor)
        }
    }
}

/**
 * The bottom tab bar — flat, hairline top rule, no container, no indicator
 * beyond the colour step.
 */
@Composable
fun CvTabBar(
    selected: CvTab,
    onSelect: (CvTab) -> Unit,
    unlabelledCount: Int = 0,
    healthNeedsAttention: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The bar paints its own canvas background across its full width, under the top rule and every
    // tab column.
    Column(modifier.fillMaxWidth().background(Cv.colors.canvas)) {
        Box(Modifier.fillMaxWidth().height(hairlineWidth).background(Cv.colors.border))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Entries are laid out in declaration order, and each column gets weight 1f, so all
            // tabs share the row width equally.
            for (tab in CvTab.entries) {
                val active = tab == selected
                // One tint drives both the icon and the label, so the selected tab differs from
                // the others only by this colour step.
                val tint = if (active) Cv.colors.textPrimary else Cv.colors.textMuted
                // Clickable wraps the whole column, icon and label together, with a height of at
                // least minTouchTarget.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .defaultMinSize(minHeight = minTouchTarget)
                        .clickable { onSelect(tab) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon is wrapped in a Box so badges can align to its top-end corner and
                    // then be offset past it.
                    Box(contentAlignment = Alignment.Center) {
                        when (tab) {
                            CvTab.CALLS -> TabCalls(iconSizeTab, tint)
                            CvTab.SEARCH -> TabSearch(iconSizeTab, tint)
                            CvTab.DIRECTORY -> TabDirectory(iconSizeTab, tint)
                            CvTab.HEALTH -> TabHealth(iconSizeTab, tint)
                        }
                        // A count of zero or below shows no badge at all.
                        if (tab == CvTab.CALLS && unlabelledCount > 0) {
                            CountBadge(
                                count = unlabelledCount,
                                modifier = Modifier.align(Alignment.TopEnd).offset(11.dp, (-7).dp),
                            )
                        }
                        // The dot appears only on HEALTH, and only while the flag is true.
                        if (tab == CvTab.HEALTH && healthNeedsAttention) {
                            AttentionDot(
                                modifier = Modifier.align(Alignment.TopEnd).offset(4.dp, (-2).dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(3.dp))
                    Text(tab.label, style = Cv.type.caption, color = tint, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/** Badge count, canvas text on the attention fill. */
@Composable
fun CountBadge(count: Int, modifier: Modifier = Modifier) {
    // A 2dp canvas-coloured ring around the fill separates the badge from the icon beneath it.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(CvRadius.badge))
            .background(Cv.colors.canvas)
            .padding(2.dp),
    ) {
        // The minimum width plus 3dp side padding keeps a one-digit badge near round. Longer
        // counts such as 128 widen it, since the height stays fixed at 17dp.
        Box(
            modifier = Modifier
                .defaultMinSize(minWidth = 12.dp)
                .height(17.dp)
                .clip(RoundedCornerShape(CvRadius.badge))
                .background(Cv.colors.attention)
                .padding(horizontal = 3.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The count is shown in full with no cap, so large numbers keep widening the badge.
            Text(count.toString(), style = Cv.type.rowMetadata, color = Cv.colors.canvas)
        }
    }
}

/** Attention-state dot for HEALTH. */
@Composable
fun AttentionDot(modifier: Modifier = Modifier) {
    // The canvas ring works the same way as in CountBadge: an 8dp dot plus 2dp padding on each
    // side gives a 12dp circle.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Cv.colors.canvas)
            .padding(2.dp),
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(Cv.colors.attention))
    }
}

/**
 * Screen scaffold: the content fills the space above the tab bar, which is
 * shown only when a tab is given.
 */
@Composable
fun CvScreen(
    tab: CvTab?,
    onSelectTab: (CvTab) -> Unit,
    unlabelledCount: Int = 0,
    healthNeedsAttention: Boolean = false,
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Cv.colors.canvas)) {
        // Weight 1f gives the content all the height left after the tab bar is measured; when tab
        // is null, the content fills the whole screen.
        Box(Modifier.weight(1f)) { content() }
        if (tab != null) {
            CvTabBar(
                selected = tab,
                onSelect = onSelectTab,
                unlabelledCount = unlabelledCount,
                healthNeedsAttention = healthNeedsAttention,
            )
        }
    }
}
